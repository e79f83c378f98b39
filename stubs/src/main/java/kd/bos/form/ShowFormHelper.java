// Stand-in for the host platform's helper that builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** a lookup list (F7) of a bill or base-data form */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(formId);
        param.setLookUp(true);
        param.setMultiSelect(isMultiSelect);
        param.getOpenStyle().setShowType(ShowType.Modal);
        return param;
    }
}
