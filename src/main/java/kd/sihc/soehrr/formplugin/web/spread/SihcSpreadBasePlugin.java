/*
 * Base form plugin for a spreadsheet control that subclasses extend by implementing
 * spreadCallBack. On initialize it registers an ISpreadAction service built with this plugin,
 * which then drives the callbacks and before/after notifications. The current selection is kept in
 * a field, filled from the page cache key "spread_selector" on first use, while the last F7 cell
 * is kept in the page cache under "f7select". Value-update commands are gathered through the merge
 * methods and sent to the client in afterSpreadEventHandle once an UPDATE_VALUE action finishes.
 */
package kd.sihc.soehrr.formplugin.web.spread;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.common.enums.ActionNameEnum;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.IAfterEventHandle;
import kd.sdk.sihc.soehrr.common.spread.notify.IRegisterEvent;
import kd.sdk.sihc.soehrr.common.spread.notify.ISpreadListener;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyListener;
import kd.sdk.sihc.soehrr.common.spread.notify.SpreadEventChain;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

public abstract class SihcSpreadBasePlugin extends AbstractFormPlugin implements ISpreadListener, IRegisterEvent, IAfterEventHandle {

    private static final Log LOG = LogFactory.getLog(SIHCReportSpreadAction.class);

    /**
     * Cached selection; once set, the page cache is no longer read for it.
     */
    private SpreadSelector selector;

    /**
     * Null until the first merge call creates it; while null, afterSpreadEventHandle sends
     * nothing.
     */
    protected List<Map<String, Object>> commandParameters;

    /**
     * Holds the listeners registered through registerBeforeEvent and registerAfterEvent, kept
     * apart for the before and after phases.
     */
    private SpreadEventChain eventChain = new SpreadEventChain();

    @Override
    public void initialize() {
        super.initialize();

        // 添加前后端交互服务
        getView().addService(ISpreadAction.class, getSpreadActionService());

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
    }

    @Override
    public void doBeforeNotify(NotifyEvent event) {
        // Dispatches only when a listener is registered for this action and the event is not
        // cancelled; getListener returns a single listener per action and phase.
        if (this.eventChain.containsBeforeActionName(event.getActionName()) && !event.isCancel()) {
            this.eventChain.getListener(true, event.getActionName()).doNotify(event);
        }
    }

    @Override
    public void doAfterNotify(NotifyEvent event) {
        // A cancelled event also skips the after listener, so cancelling in a before listener
        // stops the after phase too.
        if (this.eventChain.containsAfterActionName(event.getActionName()) && !event.isCancel()) {
            this.eventChain.getListener(false, event.getActionName()).doNotify(event);
        }
    }

    /**
     * 前后端交互服务
     *
     * @return 前后端交互服务类
     */
    protected ISpreadAction getSpreadActionService() {
        return new SIHCReportSpreadAction(this);
    }

    /**
     * 获取选择器
     *
     * @return SpreadSelector
     */
    public SpreadSelector getSpreadSelector() {
        return getSpreadSelector(true);
    }

    /**
     * 获取选择器
     *
     * @param checkExit 为true时 pagecache中没有缓存则抛出异常
     *
     * @return SpreadSelector
     */
    public SpreadSelector getSpreadSelector(boolean checkExit) {
        // Lookup order is the field, then the Base64 value in the page cache, then either an
        // exception or an empty selector.
        if (this.selector != null) {
            return this.selector;
        }
        String selectorSerial = getPageCache().get("spread_selector");
        if (StringUtils.isNotEmpty(selectorSerial)) {
            // The deserialized selector is stored in the field so later calls skip
            // deserialization.
            this.selector = (SpreadSelector) SerializationUtils.deSerializeFromBase64(selectorSerial);
            return this.selector;
        }
        if (checkExit) {
            throw new KDBizException(ResManager.loadKDString("请先选中单元格。", "SpreadBasePlugin_0", "sihc-soehrr-formplugin", new Object[0]));
        } else {
            // This zero selector is not stored in the field, so a later call still checks the page
            // cache.
            return new SpreadSelector(0, 0, 0, 0);
        }
    }

    protected SheetManager getSheetData() {
        // Returns null when no sheet JSON is cached; getSpreadParam passes that null on unchanged.
        String sheetStr = getView().getPageCache().get("spread_table_data_cache");
        if (HRStringUtils.isEmpty(sheetStr)) {
            return null;
        } else {
            return SheetManager.getSheetFromJsonStr(sheetStr);
        }
    }

    public void setSelector(SpreadSelector selector) {
        this.selector = selector;
    }

    protected int getSelectorStartRow() {
        // Uses the checking variant, so this throws when no cell has been selected.
        return getSpreadSelector().getStartRow();
    }

    protected int getSelectorStartCol() {
        return getSpreadSelector().getStartCol();
    }

    protected String getSelectorRect() {
        return getSpreadSelector().getRect();
    }

    /**
     * 表格回传函数
     *
     * @param cBackParam 回传参数
     */
    public abstract void spreadCallBack(SpreadCBackParam cBackParam);

    /**
     * 双击锁定的单元格
     *
     * @param row 行号，从0开始
     * @param col 列号，从0开始
     */
    public void doubleClickLockedCell(int row, int col) {

    }

    /**
     * 合并调用参数
     *
     * @param param 参数
     */
    protected void mergeInvokeUpdateValueCommands(List<Map<String, Object>> param) {
        // Created lazily so both merge overloads append to the same list.
        if (commandParameters == null) {
            commandParameters = new ArrayList<>();
        }
        commandParameters.addAll(param);
    }

    /**
     * 合并调用参数
     *
     * @param param 参数
     */
    protected void mergeInvokeUpdateValueCommands(Map<String, Object> param) {
        if (commandParameters == null) {
            commandParameters = new ArrayList<>();
        }
        commandParameters.add(param);
    }

    @Override
    public void afterSpreadEventHandle(ActionNameEnum actionName) {
        if (ActionNameEnum.UPDATE_VALUE == actionName) {
            // 回传更新赋值的参数
            if (commandParameters != null && getSpreadKey() != null) {
                SpreadClientInvoker.invokeUpdataValueMethod(getCliViProxy(), getSpreadKey(), commandParameters);
            }
        }
    }

    /**
     * 获取spread key
     *
     * @return
     */
    public String getSpreadKey() {
        // Default control key; subclasses whose spread control has another key override this.
        return "spreadap";
    }

    /**
     * 前端视图代理
     *
     * @return
     */
    public IClientViewProxy getCliViProxy() {
        return (IClientViewProxy) getView().getService(IClientViewProxy.class);
    }

    /**
     * 点击f7后缓存选中的单元格
     */
    public void spreadF7Click(int row, int col) {
        // ExcelUtils.xy2Pos takes the column first and the row second, so the arguments are
        // swapped from this method's parameter order.
        getPageCache().put("f7select", ExcelUtils.xy2Pos(col, row));
    }

    /**
     * 点击f7后缓存选中的单元格
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Same cell cache as spreadF7Click, here taking column and row from the lookup arguments.
        getPageCache().put("f7select", ExcelUtils.xy2Pos(args.getC(), args.getR()));
    }

    /**
     * 工具栏询问执行，供子类重写
     */
    public void toolBarAskExecute(SpreadCBackParam spreadCBackParam) {

    }

    /**
     * 得到f7选中的行
     */
    public int getF7SelectRow() {
        String f7select = getPageCache().get("f7select");
        if (StringUtils.isNotEmpty(f7select)) {
            // When no F7 cell is cached, falls back to the selection start, which throws if there
            // is no selection either.
            return ExcelUtils.pos2Y(f7select);
        }
        return getSelectorStartRow();
    }

    /**
     * 得到f7选中的列
     */
    public int getF7SelectCol() {
        String f7select = getPageCache().get("f7select");
        if (StringUtils.isNotEmpty(f7select)) {
            // Decodes the column from the same cached position string that getF7SelectRow reads.
            return ExcelUtils.pos2X(f7select);
        }
        return getSelectorStartCol();
    }

    /**
     * 删除选中的缓存
     */
    public void removeF7SelectCache() {
        // Once removed, getF7SelectRow and getF7SelectCol fall back to the current selection.
        getPageCache().remove("f7select");
    }

    @Override
    public void registerBeforeEvent(ActionNameEnum name, NotifyListener listener) {
        // Delegates to the chain that doBeforeNotify reads from.
        eventChain.registerBeforeEvent(name, listener);
    }

    @Override
    public void registerAfterEvent(ActionNameEnum name, NotifyListener listener) {
        eventChain.registerAfterEvent(name, listener);
    }

    @Override
    public NotifyListener unregisterBeforeEvent(ActionNameEnum name) {
        return eventChain.unregisterBeforeEvent(name);
    }

    @Override
    public NotifyListener unregisterAfterEvent(ActionNameEnum name) {
        return eventChain.unregisterAfterEvent(name);
    }

    protected SpreadModelParam getSpreadParam() {
        // Defaults to the non-checking variant, so a missing selection yields a zero selector
        // instead of an exception.
        return getSpreadParam(false);
    }

    protected SpreadModelParam getSpreadParam(boolean checkExist) {
        SpreadModelParam param = new SpreadModelParam();
        param.setView(getView());
        param.setSheetManager(getSheetData());
        param.setProxy(getCliViProxy());
        param.setSpreadKey(getSpreadKey());
        // Runs last, so when checkExist is true the exception is thrown only after the view,
        // sheet, proxy and key have been set.
        param.setSelector(getSpreadSelector(checkExist));
        return param;
    }
}
