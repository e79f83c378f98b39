/*
 * Adapts events from the spread control to a form plugin, passing the client's post data on either
 * through reflection or through listener callbacks. Lookup, toolbar and generic callbacks are
 * packed into LookUpDataArgs or SpreadCBackParam and sent by name to the plugin's
 * spreadF7LookUpData, toolBarAskExecute or spreadCallBack methods. Selection, cell-value and
 * formula events are run against a SheetManager from getSheet. They fire a cancellable
 * before-notify and then an after-notify on the plugin when it implements ISpreadListener. Edited
 * sheets and the last selector are written back to the page cache, so later requests see the same
 * state.
 */
package kd.sihc.soehrr.formplugin.web.spread;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.ActionNameEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.ISpreadListener;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.properties.SpreadProperties;
import kd.sdk.sihc.soehrr.common.util.HrrStrUtil;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.MethodUtils;

/**
 * SIHC 报表Spread 插件事件相应
 */
public class SIHCReportSpreadAction extends SpreadActionAdapter {

    private static final Log LOG = LogFactory.getLog(SIHCReportSpreadAction.class);

    public SIHCReportSpreadAction(AbstractFormPlugin plugin) {
        super(plugin);
    }

    @Override
    public void addRows(SpreadEvent event) {
        super.addRows(event);
        event.getPostData();
    }

    /**
     * Nothing happens when the client sent no invoke parameters; "r" and "c" must then be present
     * as Integers or the unboxing casts fail.
     */
    public void getLookupData(SpreadEvent event) {
        if (event.getPostData().getInvokeParams() != null) {
            int row = (Integer) event.getPostData().getInvokeParams().get("r");
            int col = (Integer) event.getPostData().getInvokeParams().get("c");
            Map<String, Object> lookupDataInfo = (Map<String, Object>) event.getPostData().getInvokeParams().get("lookupInfo");
            // Only these seven keys of lookupInfo are copied into the bean; any other key the
            // client sends is ignored. The map values name setters but are never read; BeanUtils
            // resolves each property by its key.
            Map<String, String> whitelist = Maps.newHashMapWithExpectedSize(16);
            whitelist.put("countStart", "setCountStart");
            whitelist.put("countEnd", "setCountEnd");
            whitelist.put("countModel", "setCountModel");
            whitelist.put("left", "setLeft");
            whitelist.put("right", "setRight");
            whitelist.put("pipeiModel", "setPipeiModel");
            whitelist.put("value", "setValue");

            try {
                LookUpDataArgs bean = new LookUpDataArgs();
                for (Map.Entry<String, String> entry : whitelist.entrySet()) {
                    BeanUtils.setProperty(bean, entry.getKey(), lookupDataInfo.get(entry.getKey()));
                }
                bean.setR(row);
                bean.setC(col);
                // The plugin must declare a public spreadF7LookUpData taking LookUpDataArgs.
                // Reflection failures, including exceptions thrown inside that method, are logged
                // and shown as a localized business error.
                MethodUtils.invokeMethod(plugin, "spreadF7LookUpData", bean);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                LOG.error("getLookupData error ", ex);
                String tips = ResManager.loadKDString("spread控件回调有误，请联系系统管理员", "SIHCReportSpreadAction_0",
                        "sihc-soehrr-formplugin", new Object[0]);
                throw new KDBizException(tips);
            }
        }
    }

    @Override
    public void askExecute(SpreadEvent event) {
        super.askExecute(event);
        SpreadCBackParam spreadCBackParam = new SpreadCBackParam();
        // A missing "method" parameter becomes the text "null" through String.valueOf rather than
        // a null name.
        String method = String.valueOf(event.getPostData().getInvokeParams().get("method"));
        spreadCBackParam.setMethodName(method);
        Object spreadParam = event.getPostData().getInvokeParams().get("data");
        spreadCBackParam.setSpreadParam(spreadParam);
        try {
            // Reflection failures, including errors thrown inside toolBarAskExecute, are logged
            // and rethrown as a system-error KDException.
            MethodUtils.invokeMethod(plugin, "toolBarAskExecute", spreadCBackParam);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
            LOG.error("invokePluginMethod error ", ex);
            throw new KDException(BosErrorCode.systemError, ex);
        } catch (KDBizException bizEx) {
            throw bizEx;
        }
    }

    public void invokePluginMethod(SpreadEvent event) {
        String methodName = (String) event.getPostData().getInvokeParams().get(SpreadProperties.GetSpreadJsonMethod.INVOKEMETHOD.k());
        LinkedHashMap<String, Object> invokeParams = event.getPostData().getInvokeParams();
        Object data = invokeParams.get("data");
        SpreadCBackParam spreadCBackParam = new SpreadCBackParam();
        String args;
        // List data is sent on as JSON array text; anything else must already be a String, or the
        // cast fails.
        if (data instanceof List) {
            args = JSONArray.toJSONString(data);
        } else {
            args = (String) event.getPostData().getInvokeParams().get("data");
        }
        // For these callbacks the name packs an argument after an underscore, which replaces any
        // posted data. Example: "m_x" gives method "m" and argument "x"; with "m_x_y" only "x" is
        // kept.
        if (methodName.contains(CallBackEnum.INSERT_VAR.getM()) || methodName.contains(CallBackEnum.SHEET_CALC.getM())||methodName.contains(CallBackEnum.CROSS_SHEET_CALC.getM())) {
            args = methodName.split("_")[1];
            methodName = methodName.split("_")[0];
        } else if (methodName.contains(CallBackEnum.OPEN_FORMULA_JSON.getM())) {
            spreadCBackParam.setCusArg(methodName.split("_")[1]);
            methodName = methodName.split("_")[0];
        } else if ("linkCallBack".equals(methodName)) {
            // Link callbacks get the clicked cell as "row:col", e.g. r=2 and c=5 give "2:5".
            args = invokeParams.get("r") + ":" + invokeParams.get("c");
        }
        // A null or empty argument is normalized to "" so spreadCallBack never receives null.
        if (HRStringUtils.isEmpty(args)) {
            args = "";
        }
        spreadCBackParam.setMethodName(methodName);
        spreadCBackParam.setArg(args);
        try {
            MethodUtils.invokeMethod(plugin, "spreadCallBack", spreadCBackParam);
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException ex) {
            LOG.error("invokePluginMethod error ", ex);
            throw new KDException(BosErrorCode.systemError, ex);
        }
    }

    @Override
    public void selectedSpread(SpreadEvent event) {
        super.selectedSpread(event);
        SpreadPostDataInfo data = event.getPostData();
        if (selectDataNotNull(data)) {
            // After sorting, the first and last entries are the minimum and maximum. Example: rows
            // [3,1,2] and cols [5,4] give a selector of (1,4) to (3,5) with counts 3 and 2. A
            // whole row or column, whose list holds only the -1 marker, gives no selector.
            sortSelectData(data);
            // Checked again because removing the -1 marker may empty a list.
            if (!selectDataNotNull(data)) {
                return;
            }
            SpreadSelector selector = new SpreadSelector(
                    data.getSelRows().get(0),
                    data.getSelCols().get(0),
                    data.getSelRows().get(data.getSelRows().size() - 1),
                    data.getSelCols().get(data.getSelCols().size() - 1),
                    data.getSelRows().size(),
                    data.getSelCols().size());
            // Only SihcSpreadBasePlugin exposes the client view state; its "selections" entry
            // carries the full set of selected ranges onto the selector.
            if (SihcSpreadBasePlugin.class.isAssignableFrom(plugin.getClass())) {
                SihcSpreadBasePlugin basePlugin = SihcSpreadBasePlugin.class.cast(plugin);
                Map<String, Object> status = (Map<String, Object>) basePlugin.getCliViProxy().getViewState(basePlugin.getSpreadKey());
                if (!HRMapUtils.isEmpty(status)) {
                    if (status.containsKey("selections")) {
                        List<Map<String, Integer>> selections = (List) status.get("selections");
                        selector.setSelections(selections);
                    }
                }
            }
            IPageCache pageCache = plugin.getPageCache();
            // The latest selector is kept Base64-serialized under spread_selector, whether or not
            // a listener cancels the notify.
            pageCache.put("spread_selector", SerializationUtils.serializeToBase64(selector));
            NotifyEvent selectEvent = new NotifyEvent(getSheet(), ActionNameEnum.CELL_SELECT, selector);
            this.doBeforeNotify(selectEvent);
            if (!selectEvent.isCancel()) {
                this.doAfterNotify(getSheet(), ActionNameEnum.CELL_SELECT, selector);
            }
        }
    }

    public void updateCellValue(SpreadEvent event) {
        // Post data held on the spread control takes precedence over the event's own.
        Spread spread = (Spread) event.getSource();
        SpreadPostDataInfo data = spread.getPostDataInfo();
        if (data == null) {
            data = event.getPostData();
        }
        if (HRCollUtil.isEmpty(data.getValues())) {
            return;
        }
        // String values are trimmed in place before any listener sees them.
        data.getValues().forEach(value -> {
            if (value.get("v") instanceof String) {
                value.put("v", HrrStrUtil.trim(value.get("v").toString()));
            }
        });
        SheetManager sheet = getSheet();
        NotifyEvent notifyEvent = new NotifyEvent(sheet, ActionNameEnum.UPDATE_MULVALUE, data);
        // A bulk UPDATE_MULVALUE notify comes first; cancelling it stops every cell update, though
        // the sheet is still written to the page cache.
        if (!data.getValues().isEmpty()) {
            this.doBeforeNotify(notifyEvent);
            if (notifyEvent.isCancel()) {
                IPageCache pageCache = plugin.getPageCache();
                sheet.setSheetCache(pageCache);
                return;
            }
        }
        for (LinkedHashMap<String, Object> entry : data.getValues()) {
            Object val = entry.get("v");
            // Only numbers, strings, characters and null are applied; other value types are
            // skipped without notice.
            if (val instanceof Number || val instanceof String || val instanceof Character || val == null) {
                Integer r = (Integer) entry.get("r");
                Integer c = (Integer) entry.get("c");
                Cell cell = sheet.getCell(r, c);
                // The listeners see the new value in the cell; a cancel puts the old one back.
                Object oldVal = Objects.nonNull(cell) ? cell.getValue() : null;
                if (Objects.nonNull(cell)) {
                    cell.setValue(val);
                }
                NotifyEvent evt = new NotifyEvent(sheet, ActionNameEnum.UPDATE_VALUE, cell);
                this.doBeforeNotify(evt);
                if (evt.isCancel() && Objects.nonNull(cell)) {
                    cell.setValue(oldVal);
                }
                if (!evt.isCancel()) {
                    // A listener may supply a replacement value through the check parameter;
                    // after-notify fires only when setValue on an existing cell returns true.
                    if (evt.getCheckParam() != null) {
                        val = evt.getCheckParam();
                    }
                    if(Objects.nonNull(cell) && cell.setValue(val)){
                        this.doAfterNotify(sheet, ActionNameEnum.UPDATE_VALUE, cell);
                    }
                }
            }
        }
        // The updated sheet is written back so the next request's getSheet can read it.
        IPageCache pageCache = plugin.getPageCache();
        sheet.setSheetCache(pageCache);
    }

    @Override
    public void updateFormula(SpreadEvent event) {
        super.updateFormula(event);
        SheetManager sheetManager = null;
        // Any failure in building the sheet is swallowed, and the formula update is then skipped.
        try {
            sheetManager = getSheet();
        } catch (Exception ignore) {
        }
        if (sheetManager != null) {
            Spread spread = (Spread) event.getSource();
            SpreadPostDataInfo data = spread.getPostDataInfo();
            if (data.getInvokeParams() != null) {
                if (data.getInvokeParams().get("formulas") != null) {
                    //能取出则是批量事件
                    List<Map<String, Object>> formulas = (List<Map<String, Object>>) data.getInvokeParams().get("formulas");
                    // Only a non-empty batch is handled. Cancelling the bulk notify returns before
                    // any formula changes and before the cache write.
                    if (!formulas.isEmpty()) {
                        NotifyEvent mulEvent = new NotifyEvent(sheetManager, ActionNameEnum.UPDATE_MULFORMULA, formulas);
                        this.doBeforeNotify(mulEvent);
                        if (mulEvent.isCancel()) {
                            return;
                        }
                        for (Map<String, Object> item : formulas) {
                            Cell cell = sheetManager.getCell((Integer) item.get("r"), (Integer) item.get("c"));
                            String fVal = (String) item.get("f");
                            NotifyEvent evt = new NotifyEvent(sheetManager, ActionNameEnum.UPDATE_FORMULA, cell);
                            this.doBeforeNotify(evt);
                            if (!evt.isCancel()) {
                                // After-notify fires for each item not cancelled, even when the
                                // cell is missing and no formula was stored.
                                if(Objects.nonNull(cell)){
                                    cell.setFormula(fVal);
                                }
                                this.doAfterNotify(sheetManager, ActionNameEnum.UPDATE_FORMULA, cell);
                            }
                        }
                        sheetManager.setSheetCache(plugin.getView().getPageCache());
                    }
                }


            }
        }
    }

    /**
     * Looks for the sheet in three places, in this order: the plugin's own sheet data, then the
     * spread_table_data_cache page-cache entry, then a new "Sheet1" sheet built from a fixed
     * encoded string. The result is therefore never null.
     */
    private SheetManager getSheet() {
        SheetManager sheetManager = null;
        if (SihcSpreadBasePlugin.class.isAssignableFrom(plugin.getClass())) {
            sheetManager = ((SihcSpreadBasePlugin)plugin).getSheetData();
        }
        if(sheetManager != null){
            return sheetManager;
        }
        IPageCache pageCache = plugin.getView().getPageCache();
        String serial = pageCache.get("spread_table_data_cache");
        if (serial != null) {
            sheetManager = SheetManager.getSheetFromJsonStr(serial);//反序列化拿Sheet对象
        }
        if (sheetManager == null) {
            sheetManager = new SheetManager("Sheet1", "base64H4sIAAAAAAAAA6VUXY7TMBC+ysrPZZWWBUHe2LYrKrEUteUJocqNJ62pY0f2pD9b7Ql45B7cgNvAPRjbSbtRu7xQKY09P9/8fDM5sA1YJ41mKeveXPeuX7MO40qZ7WcHdmD5cmBNydKcKwcdtpLLlaIHR3rDlRQDjpylaCuovQZ7zQuZvbOW7xuFRLAc5Qb6XGWVoqPR93wni6oYRZXRjqXdJKlB+qbcf+IOYbjLQE1xr+CYQTAY7hC0CCYTrpfQRMoax/fABdhxWUMTcFY5NMUH6ZClX77SXcny1nArjkYvO8ytAJCOBzaZzR8UgsN5ZpSCDOdJcvPWa6g+ivecAVXrpuDvIJqsrK+o0hT4la8w862YmG285tY8gJ5ZLpXUSxJPUWbrmRmKU1ltm75RVaEvmOEKQmrjPJcZUCoisHMI7xlf+C4eWHL8c7GxB5YbnxzTxhZcXbVf3V65uyLi5MJK9kg/goWcVwo99x+NgEtQwevPz++/f/1gdWJ3UXNrxJ5EymRr36HAakClLkXWBk3W/whzhhggiIn/hVCQYx+UGmkBuzA4aMq2wAV648zUnbQNmyequyEdlr6Ih1raS0IMvcQVmcSqxxUSrRDQaFUK5wc0VkM8P6ulnKbIMWjo7p6cTfSJg3Kcb6/hFZp7sMu4NiOdGxfXobRSo7/7OCUvwU7lQ+jTVgqf7Btf3gr87lPmYVfXUgtfxaN3NxibcgoXV3UCjoBorl3rOxHFMcO2ZqTpw4NnDlF8yWFAfOB5hCi+5HAnaXFtSzQUEseLb1RC27Tu/hn4+GmHaxW1QdZDQqP0F9LgFm1ZBQAA");
        }
        return sheetManager;
    }

    /**
     * Sorts both lists ascending and drops the -1 marker, which after sorting can only be the
     * first entry. Only one -1 is removed per list.
     */
    private void sortSelectData(SpreadPostDataInfo data) {
        data.getSelRows().sort(Comparator.comparingInt(Integer::intValue));
        data.getSelCols().sort(Comparator.comparingInt(Integer::intValue));
        int rowIndex = data.getSelRows().indexOf(-1);
        int colIndex = data.getSelCols().indexOf(-1);
        if (rowIndex != -1) {
            data.getSelRows().remove(rowIndex);
        }
        if (colIndex != -1) {
            data.getSelCols().remove(colIndex);
        }
    }

    /**
     * True only when both row and column lists are non-null and non-empty.
     */
    private boolean selectDataNotNull(SpreadPostDataInfo data) {
        return (data.getSelRows() != null && !data.getSelRows().isEmpty()) && (data.getSelCols() != null && !data.getSelCols().isEmpty());
    }

    /**
     * When the plugin is not an ISpreadListener, nothing is notified, so events are never
     * cancelled.
     */
    private void doBeforeNotify(NotifyEvent evt) {
        if (ISpreadListener.class.isAssignableFrom(plugin.getClass())) {
            ISpreadListener.class.cast(plugin).doBeforeNotify(evt);
        }
    }

    /**
     * Wraps the source, action and payload in a fresh NotifyEvent, so listeners never get the
     * before-notify instance or any check parameter set on it.
     */
    private void doAfterNotify(Object source, ActionNameEnum actionName, Object param) {
        if (ISpreadListener.class.isAssignableFrom(plugin.getClass())) {
            ISpreadListener.class.cast(plugin).doAfterNotify(new NotifyEvent(source, actionName, param));
        }
    }

    @Override
    public void deleteColumns(SpreadEvent event) {
        super.deleteColumns(event);
    }
}
