/*
 * Carries the view, workbook model, client proxy, spread control key and selection as one object
 * between spread handling steps. It stores only what the setters put in, so each field is null
 * until set, and no value is checked.
 */
package kd.sdk.sihc.soehrr.common.spread;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/**
 * 表格处理的参数：页面、工作簿模型、前端代理、表格控件标识和选中区域
 */
public class SpreadModelParam {

    private IFormView view;

    private SheetManager sheetManager;

    private IClientViewProxy proxy;

    private String spreadKey;

    /**
     * Range the handling acts on; null until setSelector is called.
     */
    private SpreadSelector selector;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public SheetManager getSheetManager() {
        return sheetManager;
    }

    public void setSheetManager(SheetManager sheetManager) {
        this.sheetManager = sheetManager;
    }

    public IClientViewProxy getProxy() {
        return proxy;
    }

    public void setProxy(IClientViewProxy proxy) {
        this.proxy = proxy;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    public void setSpreadKey(String spreadKey) {
        this.spreadKey = spreadKey;
    }

    public SpreadSelector getSelector() {
        return selector;
    }

    public void setSelector(SpreadSelector selector) {
        this.selector = selector;
    }
}
