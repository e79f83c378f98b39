// Stand-in for the host platform's before-operation event: its source is the FormOperate.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;

public class BeforeDoOperationEventArgs extends CancelEventArgs {
    private static final long serialVersionUID = 1L;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    /** the selected rows of the list the operation runs on (empty on a form) */
    public ListSelectedRowCollection getListSelectedData() {
        Object view = getSource() instanceof AbstractOperate ? ((AbstractOperate) getSource()).getView() : null;
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : new ListSelectedRowCollection();
    }
}
