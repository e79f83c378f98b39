// Host stand-in: the standard operations the host runs by kind (save, submit, unsubmit, audit,
// unaudit, delete, enable, disable, refresh, close, copy, newentry, deleteentry, donothing) and the
// project's own operation plug-ins registered in the metadata.
package host;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

final class Operations {
    private Operations() {
    }

    static String editorOf(String fieldType) {
        switch (fieldType) {
            case "basedata":
            case "mulbasedata":
                return "BasedataEdit";
            case "combo":
                return "ComboEdit";
            case "date":
                return "DateTimeEdit";
            case "entry":
            case "subentry":
                return "EntryGrid";
            default:
                return "FieldEdit";
        }
    }

    private static String statusField(DynamicObject obj) {
        return obj.getDataEntityType().getField("billstatus") != null ? "billstatus" : "status";
    }

    /**
     * newentry adds a focused row to the entry (and a first row to each of its sub-entries); deleteentry deletes the
     * grid's selected rows, else the focused row
     */
    private static void entryOperate(FormView view, String key, String kind) {
        Meta.Op op = view.meta.operations.get(key);
        Meta.Field entry = op != null && op.entry != null ? view.meta.fields.get(op.entry)
                : view.meta.fields.values().stream().filter(Meta.Field::isEntry).findFirst().orElse(null);
        if (entry == null) {
            return;
        }
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if ("newentry".equals(kind)) {
            model.createNewEntryRow(entry.name);
            entry.fields.values().stream().filter(Meta.Field::isEntry).forEach(sub -> model.createNewEntryRow(sub.name));
            return;
        }
        int[] rows = ((kd.bos.form.control.EntryGrid) view.getControl(entry.name)).getSelectRows();
        if (rows.length == 0) {
            rows = new int[] {model.getEntryCurrentRowIndex(entry.name)};
        }
        java.util.Arrays.sort(rows);
        for (int i = rows.length - 1; i >= 0; i--) {
            model.deleteEntryRow(entry.name, rows[i]);
        }
        model.setEntryCurrentRowIndex(entry.name, Math.min(rows[0], model.getEntryRowCount(entry.name) - 1));
    }

    static void execute(FormView view, String key, String kind, String opplugin, OperateOption option,
            List<DynamicObject> entities, OperationResult result) {
        switch (kind) {
            case "close":
                view.close();
                return;
            case "refresh":
                view.refresh();
                return;
            case "copy":
                if (!entities.isEmpty()) {
                    Host.copy(view, entities.get(0).getPkValue());
                }
                return;
            case "newentry":
            case "deleteentry":
                entryOperate(view, key, kind);
                break;
            case "donothing":
                break;
            default:
                break;
        }
        for (DynamicObject obj : entities) {
            String entity = obj.getDataEntityType().getName();
            // Status fields are set with no validator or status check, unlike the platform, whose
            // standard audit rejects a bill that has not been submitted.
            switch (kind) {
                case "submit":
                    obj.set(statusField(obj), "B");
                    break;
                case "unsubmit":
                case "unaudit":
                    obj.set(statusField(obj), "A");
                    break;
                case "audit":
                    obj.set(statusField(obj), "C");
                    break;
                case "enable":
                    obj.set("enable", "1");
                    break;
                case "disable":
                    obj.set("enable", "0");
                    break;
                default:
                    break;
            }
            if ("delete".equals(kind)) {
                Store.delete(entity, obj.getPkValue());
                Out.line("[deleted] " + entity + " " + obj.getPkValue());
            } else if (kind.matches("save|submit|unsubmit|audit|unaudit|enable|disable")) {
                if (obj.getDataEntityType().getField("modifytime") != null) {
                    obj.set("modifytime", new java.util.Date());
                }
                if (obj.getDataEntityType().getField("createtime") != null && obj.get("createtime") == null) {
                    obj.set("createtime", new java.util.Date());
                }
                Store.save(obj);
                Out.line("[saved] " + entity + " " + obj.getPkValue());
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        if (opplugin != null) {
            OpPlugins.run(opplugin, key, option, entities, result);
        }
    }
}
