// Stand-in for the host HR layer's data-permission answer for one dimension: all, or the granted ids.
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.Set;

public class DimValueResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean all;
    private final Set<String> dimValueIds;

    public DimValueResult(boolean all, Set<String> dimValueIds) {
        this.all = all;
        this.dimValueIds = dimValueIds;
    }

    public boolean isAll() {
        return all;
    }

    public Set<String> getDimValueIds() {
        return dimValueIds;
    }
}
