// Stand-in for the host platform's form operation: the key, its option variables and its view.
package kd.bos.form.operate;

import host.FormView;
import host.Meta;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private OperateOption option;
    private final transient IFormView view;

    protected AbstractOperate(String operateKey, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** the operation's name in its form's metadata (name), else its key */
    public String getOperateName() {
        Meta.Op op = view instanceof FormView ? ((FormView) view).getMeta().operations.get(operateKey) : null;
        return op != null && op.name != null ? op.name : operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public IFormView getView() {
        return view;
    }
}
