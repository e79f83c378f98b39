// Stand-in for another application's helper: copies a data object's values into a form's data model.
package kd.sihc.soebs.business.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public final class DynamicObjectAndDataModelUtils {
    private DynamicObjectAndDataModelUtils() {
    }

    /** header values and entry rows (replacing the model's rows), without change events */
    public static void copyDyToModel(DynamicObject src, IDataModel model) {
        model.beginInit();
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                model.deleteEntryData(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    int index = model.createNewEntryRow(e.getKey());
                    row.values().forEach((k, v) -> {
                        if (!"id".equals(k) && !"seq".equals(k)) {
                            model.setValue(k, v, index);
                        }
                    });
                }
            } else {
                model.setValue(e.getKey(), e.getValue());
            }
        }
        model.endInit();
    }
}
