// Stand-in for the host platform's list control of a list form.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    public Object getFocusRowPkId() {
        return ((IListView) view).getFocusRowPkId();
    }

    public String getBillFormId() {
        return ((ListShowParameter) view.getFormShowParameter()).getBillFormId();
    }
}
