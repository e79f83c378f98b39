// Stand-in for the host platform's base-data helper: the filter of base data usable by business units.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** rows of the base data created by one of the business units (or by none: shared by all) */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeShared) {
        QFilter filter = new QFilter("createorg", QCP.in, orgIds);
        return includeShared ? filter.or(QFilter.isNull("createorg")) : filter;
    }
}
