/*
 * Builds, shows and saves a summary report that combines several fill tasks of one collect task in
 * a spreadsheet control. A new form asks SumReportHelper to sum the fill tasks and stores the
 * resulting sheet JSON and record JSON in tag fields. beforeBindData pushes that JSON to the
 * client spread, builds the server-side fill cache and sets a page-cache flag, then sets up sheet
 * labels, step buttons, sheet locks and cell links. Later handlers depend on this setup: sheet
 * switching does nothing until the flag exists. Clicking a linked cell opens a modal breakdown,
 * which takes two client round trips the first time. Saving refreshes or opens the collect task
 * page, and export downloads the sheet as an Excel file.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.CloseToolBtnCommand;
import kd.sdk.sihc.soehrr.business.spread.command.GetSpreadJsonCommand;
import kd.sdk.sihc.soehrr.business.spread.command.HideRbForConfigCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetActiveSheetCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetBtnVisCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetCellLinkCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetCellStyleCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetGCParamsCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetWorkbookOptions4FillTaskCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SpreadBatchInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.PageTypeEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskCallBackHandler;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.collecttask.SumReportHelper;
import kd.sihc.soehrr.business.domain.report.ReportQueryService;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 汇总报表
 */
public class SumReportPlugin extends SihcSpreadBasePlugin {


    /**
     * Shared by all instances; only the info traces that record the current sheet name use it.
     */
    private final static Log LOG = LogFactory.getLog(SumReportPlugin.class);

    /**
     * Looks up the import-data display names for sheet numbers in getSheetNamesDesc.
     */
    private static final RptTplQueryService RPTTPLQUERYSERVICE = ServiceFactory.getService(RptTplQueryService.class);

    /**
     * Resolves area settings (lock, fill or total, total summary) from the cached sheet invokers
     * in setSpreadLink and showOrHiddenLabel.
     */
    private static final RepCacheService repCacheService = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(RepCacheService.class);

    /**
     * Report service from the domain package, used only to find the report template for the fill
     * tasks and the active sheet.
     */
    private final static ReportQueryService reportQueryService = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(ReportQueryService.class);

    /**
     * Reads the collect task so its name can go into the caption of the task detail page.
     */
    private static final CollectTaskQueryService COLLECTTASKQUERYSERVICE = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(CollectTaskQueryService.class);

    /**
     * A second report service with the same simple name but from the query-service package; it
     * supplies the report, and with it the report classification, of a fill task.
     */
    private static final kd.sihc.soehrr.business.queryservice.ReportQueryService REPORT_QUERY_SERVICE = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(kd.sihc.soehrr.business.queryservice.ReportQueryService.class);

    /**
     * Passed with the data entity to FormBizChangeUtils.setBizChanged in beforeClosed; it holds
     * only the sheet selector field.
     */
    private final static String[] UN_CHANGED_PROPS = new String[]{"sheetcombo"};

    /**
     * Reads rows of the saved summary report entity, here only to get the report name for
     * captions.
     */
    private final static HRBaseServiceHelper soehrrSumreports = new HRBaseServiceHelper("soehrr_sumreports");

    /**
     * 打开前事件
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs event) {
        super.preOpenForm(event);

        // The cast requires the form to be opened as a bill. Any non-null
        // fromBillListHyperLinkClick value marks a saved summary report opened from a list.
        BillShowParameter formShowParameter = (BillShowParameter) event.getFormShowParameter();
        Object fromBillListHyperLinkClick = formShowParameter.getCustomParam("fromBillListHyperLinkClick");
        if (!Objects.isNull(fromBillListHyperLinkClick)) {

            Long pkId = (Long) formShowParameter.getPkId();
            // Only id and name are read, by primary key, so the caption can show the saved
            // report's name before the form opens.
            DynamicObject sumReportInfo = soehrrSumreports.queryOne("id,name", new QFilter("id", "=", pkId));
            formShowParameter.setCaption(String.format(ResManager.loadKDString("已汇总报表-%s", "CollectTaskformPlugin_12", "sihc-soehrr-formplugin"), sumReportInfo.getString("name")));
        }
    }

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two step buttons and export go to click; toolbar item clicks go to itemClick.
        addClickListeners("filltaskpreviousstep", "filltasknextstep", "export");
        addItemClickListeners("tbmain");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The opener must supply both custom params. A null result from sumReport leaves the new
        // form empty, and beforeBindData then skips all spread setup.
        List<Long> fillTaskIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("fillTaskIds");
        Long collectTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("collectTaskId");
        Map<String, String> sumData = SumReportHelper.sumReport(fillTaskIds, collectTaskId);
        if (Objects.nonNull(sumData)) {
            String sheetJson = sumData.get("sheetJson");
            // These tag fields are the single store of the summed sheet JSON and the per-cell
            // record JSON; beforeBindData, setSpreadLink and showLinkDetails all read them back.
            getModel().setValue("trepcontent_tag", sheetJson);
            getModel().setValue("recordjson_tag", sumData.get("recordJson"));

            getModel().setValue("collecttask", collectTaskId);

            // Rows are appended in list order, so row index matches list index: ids [a, b] give
            // row 0 = a and row 1 = b.
            int len = fillTaskIds.size();
            for (int index = 0; index < len; index++) {
                getModel().createNewEntryRow("entryentity");
                getModel().setValue("filltask", fillTaskIds.get(index), index);
            }

            DynamicObject[] fillTaskDyns = FillTaskService.ins().getFillTasks(fillTaskIds, "exeunit");

            // Sorts fill tasks by the length of their execution unit's sort code, shortest first;
            // the sort is stable, so equal lengths keep input order. For example, codes "0102",
            // "01", "0101" give "01", "0102", "0101".
            List<DynamicObject> exeUnits = Arrays.stream(fillTaskDyns).sorted(Comparator.comparing(fillTask -> fillTask.getString("exeunit.sortcode").length(), Comparator.naturalOrder())).map(fillTask -> fillTask.getDynamicObject("exeunit")).collect(Collectors.toList());
            // The sumorgs field is a multi-value collection: each new element holds one execution
            // unit in fbasedataid. It is set back on the model so the change is recorded.
            DynamicObjectCollection fillOrg = (DynamicObjectCollection) getModel().getValue("sumorgs");

            for (DynamicObject exeUnit : exeUnits) {
                DynamicObject dynamicObject = fillOrg.addNew();
                dynamicObject.set("fbasedataid", exeUnit);
            }
            getModel().setValue("sumorgs", fillOrg);

            // 获取模板下所有sheet页名称
            JSONObject spreadJson = SpreadJsonHelper.getSpreadJsonByUncompress(sheetJson);
            // Sheet names come from the uncompressed template JSON and are mapped to import-data
            // names. The names are joined one per line with CRLF, so "X" and "Y" give "X\r\nY".
            // With no names, a single space is stored instead of an empty string.
            List<String> sheetNameList = SpreadJsonHelper.getSheetNameList(spreadJson);
            List<String> sheetNamesDesc = getSheetNamesDesc(sheetNameList);
            String importReportData = sheetNamesDesc.isEmpty() ? " " : String.join("\r\n", sheetNamesDesc);
            getModel().setValue("importreportdata", importReportData);

        }
    }

    /**
     * 绑定数据之前
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取单据上存的json
        String json = FillTaskHelper.getJson(this.getView());

        // Without stored JSON the method returns before the cache is built and the page-cache flag
        // is set, so later sheet-combo changes are ignored.
        if (StringUtils.isEmpty(json)) {
            return;
        }

        // 解压缩json
        String uncompressJson = GzipTools.uncompressJson(json);

        // The parsed JSON feeds the entry data and step enabling. The still-compressed string is
        // what goes to the client spread.
        JSONObject spreadJson = JSONObject.parseObject(uncompressJson);
        FillTaskHelper.initEntrySpreadData(this.getView(), spreadJson);

        // 设置前台spread显示spreadJson
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getCliViProxy(), this.getSpreadKey(), json);

        // 设置前台spread参数及工作簿选项
        SetGCParamsCommand setGCParamsCommand = new SetGCParamsCommand();
        SetWorkbookOptions4FillTaskCommand setWorkbookOptionsCommand = new SetWorkbookOptions4FillTaskCommand(false);
        CloseToolBtnCommand closeToolBtnCommand = new CloseToolBtnCommand();// 关闭编辑器的工具条
        SetBtnVisCommand setBtnVisCommand = new SetBtnVisCommand(false);// 隐藏自带的保存按钮和sheet删除按钮
        // The batch sends spread parameters, workbook options, tool-bar closing, button hiding and
        // ribbon hiding for the fill-task view page type in one client call.
        HideRbForConfigCommand hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKVIEW.getNum());

        // 控制前端spread
        SpreadBatchInvoker.getInstance(this.getSpreadParam(),
                Lists.newArrayList(new SpreadCommand[]{setGCParamsCommand, setWorkbookOptionsCommand, closeToolBtnCommand, setBtnVisCommand, hideCommand})).call();

        // 初始化服务端填报缓存数据
        List<Long> fillTaskIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("fillTaskIds");
        // The server cache must exist before the flag below is set and before
        // setSheetAndButtonShow and setSpreadLink, which read area settings through the sheet
        // manager.
        FillTaskService.ins().initCacheData4SumReport(
                super.getSpreadParam(), fillTaskIds);
        // 标识服务端数据已经初始化
        this.getPageCache().put("initCacheData4SumReport", "initCacheData4SumReport");

        // 使能步骤按钮
        FillTaskHelper.setEnableStep(this.getView(), spreadJson);

        // 设置固定图例文本内容
        if (HRStringUtils.isEmpty(this.getPageCache().get("legend"))) {
            // The legend is loaded only when the page cache holds no "legend" entry, so rebinding
            // does not load it again.
            RptSampleFormHelper.loadLegend4FillTask(this.getView());
        }

        // Sheet display runs first so the active sheet is selected. All sheets are then locked
        // read-only, and links are added for the selected sheet.
        setSheetAndButtonShow();
        // 锁定所有sheet
        lockAllSheet();
        setSpreadLink();

        // Viewing a saved report shows export, hides save, disables the header fields and titles
        // the view with the stored name. A freshly summed report shows save and hides export.
        Object fromBillListHyperLinkClick = this.getView().getFormShowParameter().getCustomParam("fromBillListHyperLinkClick");
        if (!Objects.isNull(fromBillListHyperLinkClick)) {
            this.getView().setVisible(true, "export");
            this.getView().setVisible(false, "bar_save");

            this.getView().setEnable(false, "name", "number", "description");//设置不可编辑

            BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            Long pkId = (Long) formShowParameter.getPkId();
            DynamicObject sumReportInfo = soehrrSumreports.queryOne("id,name", new QFilter("id", "=", pkId));
            // The live view title uses the name queried from the database. The show-parameter
            // caption below uses the model's name value.
            this.getView().setFormTitle(new LocaleString(String.format(ResManager.loadKDString("已汇总报表-%s", "CollectTaskformPlugin_12", "sihc-soehrr-formplugin"), sumReportInfo.getString("name"))));
            this.getView().getFormShowParameter().setCaption(String.format(ResManager.loadKDString("已汇总报表-%s", "CollectTaskformPlugin_12", "sihc-soehrr-formplugin"), this.getModel().getValue("name")));
        } else {
            this.getView().setVisible(false, "export");
            this.getView().setVisible(true, "bar_save");
        }
    }

    /**
     * Marks summed cells on the selected sheet as clickable. Cell ranges come from the record JSON
     * for that sheet, given the sheet's lock areas.
     */
    private void setSpreadLink() {
        String sheetName = (String) this.getModel().getDataEntity().get("sheetcombo");
        SheetManager sheetManager = super.getSpreadParam().getSheetManager();

        List<AreaSettingDto> lockAreas = RepCacheService.ins().getExistAreaByType(sheetManager.getInvoker(), AreaSettingEnum.LOCK);
        repCacheService.getFillOrTotalArea(sheetManager.getInvokerByName(sheetName));

        List<String> points = SumReportHelper.getLinkedData(((String) getModel().getDataEntity().get("recordjson_tag")), sheetName, lockAreas);
        // Each range gets its own link command, keyed by sheet name under "si". One style command
        // with "td" set to 0 then covers the sheet's fill-or-total area. Nothing is sent when
        // there are no ranges.
        if (CollectionUtils.isNotEmpty(points)) {
            for (String point : points) {
                SetCellLinkCommand setCellLinkCommand = new SetCellLinkCommand(MapInitHelper.ofMap("si", sheetName, "range", point));
                setCellLinkCommand.invokeMethod(getCliViProxy(), getSpreadKey());
            }
            SetCellStyleCommand setCellStyleCommand = new SetCellStyleCommand(MapInitHelper.ofMap("style", MapInitHelper.ofMap("td", 0), "range",
                    repCacheService.getFillOrTotalArea(sheetManager.getInvokerByName(sheetName)).getAreaPoint()));
            setCellStyleCommand.invokeMethod(getCliViProxy(), getSpreadKey());
        }
    }

    /**
     * spread回传参数处理
     *
     * @param param 参数
     */
    @Override
    public void spreadCallBack(SpreadCBackParam param) {
        String methodName = param.getMethodName();
        if (HRStringUtils.isEmpty(methodName)) {
            return;
        }
        // The argument of linkCallBack is the clicked cell key. The client JSON is fetched once:
        // if cache_json is already in the show parameter, the details open at once. Otherwise the
        // cell is saved in the show parameter, the parameter is cached so the value survives to
        // the next request, and the client is asked for its JSON with the GET_AFTER_SUMJSON
        // callback.
        if (HRStringUtils.equals("linkCallBack", methodName)) {
            String cache_json = (String) this.getView().getFormShowParameter().getCustomParam("cache_json");
            if (Objects.nonNull(cache_json)) {
                showLinkDetails(param.getArg());
            } else {
                this.getView().getFormShowParameter().setCustomParam("cache_linkCell", param.getArg());
                this.getView().cacheFormShowParameter();

                GetSpreadJsonCommand spreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.GET_AFTER_SUMJSON.getM());
                spreadJsonCommand.invokeMethod(getCliViProxy(), getSpreadKey());
            }

            return;
        }
        // This is the second round trip. It stores the compressed client JSON for this and later
        // clicks and opens details for the cell saved in the first trip.
        if (HRStringUtils.equals(CallBackEnum.GET_AFTER_SUMJSON.getM(), methodName)) {

            this.getView().getFormShowParameter().setCustomParam("cache_json", param.getArg());
            this.getView().cacheFormShowParameter();

            showLinkDetails((String) this.getView().getFormShowParameter().getCustomParam("cache_linkCell"));

            return;
        }
        // Any other callback, such as the step callbacks from click, goes to
        // FillTaskCallBackHandler after the sheet cache is tied to the page cache.
        SheetManager sheetManager = super.getSpreadParam().getSheetManager();
        sheetManager.setSheetCache(getPageCache());

        FillTaskCallBackHandler.ins().invokeMethod(methodName, param.getArg(),
                super.getSpreadParam(), this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Reacts only to the sheet selector, and only after beforeBindData has built the server
        // cache; before that, the sheet manager has nothing to select.
        if ("sheetcombo".equals(name) && !HRStringUtils.isEmpty(this.getPageCache().get("initCacheData4SumReport"))) {
            setSheetAndButtonShow();
            setSpreadLink();
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    /**
     * 处理按钮点击事件
     *
     * @param evt 参数
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        // Neither step button moves the sheet directly. Each asks the client for its current JSON
        // with a PREVIOUS_STEP or NEXT_STEP callback name, and spreadCallBack hands that to
        // FillTaskCallBackHandler.
        if ("filltaskpreviousstep".equals(key)) {
            GetSpreadJsonCommand spreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.PREVIOUS_STEP.getM());
            spreadJsonCommand.invokeMethod(getCliViProxy(), getSpreadKey());
        }
        if ("filltasknextstep".equals(key)) {
            GetSpreadJsonCommand spreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.NEXT_STEP.getM());
            spreadJsonCommand.invokeMethod(getCliViProxy(), getSpreadKey());
        }

    }

    /**
     * 操作后台之后
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After a successful save, the parent is refreshed when its view id is known and still
        // open. Otherwise the collect task detail page opens. This view closes in both cases.
        if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String parentViewId = (String) this.getView().getFormShowParameter().getCustomParam("parentViewId");
            if (HRStringUtils.isEmpty(parentViewId) || Objects.isNull(this.getView().getView(parentViewId))) {
                showDataReportTaskPage();
                this.getView().close();
            } else {
                // The parent gets the task id and fromSumReports before refresh. sendFormAction
                // then pushes the parent's queued actions to the client.
                FormShowParameter formShowParameter = this.getView().getView(parentViewId).getFormShowParameter();
                Long taskId = ((DynamicObject) this.getModel().getValue("collecttask")).getLong("id");
                formShowParameter.setCustomParam("id", taskId);
                formShowParameter.setCustomParam("fromSumReports", "fromSumReports");
                this.getView().getView(parentViewId).invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getView(parentViewId));
                this.getView().close();//保存完成后关闭该页面
            }
        } else if ("export".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // The file name is the report name's locale value, "_" and today's date in basic ISO
            // form. For example, a name "Sum" gives "Sum_" followed by the eight-digit yyyyMMdd
            // date.
            Map<String/*key*/, Object /*value*/> map = Maps.newHashMapWithExpectedSize(1);
            map.put("fileName", String.join("_",
                    ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue(),
                    LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)));
            SpreadClientInvoker.invokeExportExcelFileMethod(this.getCliViProxy(), this.getSpreadKey(), map);
        }
    }

    /**
     * 关闭事件
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
        DynamicObject dataEntity = getModel().getDataEntity();
        FormBizChangeUtils.setBizChanged(dataEntity, UN_CHANGED_PROPS);
    }

    /**
     * Record JSON is keyed by sheet name. Each sheet holds "cellSumDetail", mapping a cell key to
     * its contributing records, and the "orgs" array. Both go to the modal breakdown view.
     */
    private void showLinkDetails(String cell) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        JSONObject recordJson = JSONObject.parseObject((String) dataEntity.get("recordjson_tag"));
        JSONObject recordSheetObj = recordJson.getJSONObject(dataEntity.getString("sheetcombo"));
        JSONArray record = recordSheetObj.getJSONObject("cellSumDetail").getJSONArray(cell);

        JSONArray orgs = recordSheetObj.getJSONArray("orgs");

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soehrr_penetrateview");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("record", record);
        formShowParameter.setCustomParam("orgs", orgs);

        String cache_json = (String) this.getView().getFormShowParameter().getCustomParam("cache_json");
        String uncompressJson = GzipTools.uncompressJson(cache_json);
        // Key order is kept while parsing the client JSON. The cell key has the form "row:col", so
        // "3:5" reads dataTable["3"]["5"].value as the summed value shown in the modal.
        JSONObject spreadJson = JSONObject.parseObject(uncompressJson, Feature.OrderedField);
        JSONObject sheets = (JSONObject) spreadJson.get("sheets");
        JSONObject sheet = sheets.getJSONObject(dataEntity.getString("sheetcombo"));
        JSONObject data = sheet.getJSONObject("data");
        JSONObject dataTable = data.getJSONObject("dataTable");
        String sumValue = dataTable.getJSONObject(cell.split(":")[0]).getJSONObject(cell.split(":")[1]).getString("value");

        formShowParameter.setCustomParam("sumValue", sumValue);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Finds the active sheet's position in the ordered names. If the name is absent, the index
     * stays 0; on duplicates, the last match wins.
     */
    private void setSheetAndButtonShow() {
        String activeSheetName = this.getActiveSheetName();
        LOG.info("log5 current sheet name {} ", activeSheetName);
        // 处理sheet页标签展示及下拉菜单，按钮显示
        List<String> orderSheetNames = FillTaskHelper.getOrderSheetNames(this.getView());
        int index = 0;
        for (int i = 0; i < orderSheetNames.size(); i++) {
            if (activeSheetName.equals(orderSheetNames.get(i))) {
                index = i;
            }
        }
        // 切换sheet页更新sheetData Caller,方便后续取值。
        SheetManager sheetManager = super.getSheetData();
        // Selecting the sheet repoints the sheet manager's current invoker, which the label and
        // area lookups below rely on.
        if (Objects.nonNull(sheetManager)) {
            sheetManager.selectSheet(activeSheetName);
            // 缓存sheet页名称和num字段关系
            sheetManager.setSheetCache(this.getView());
        }

        // 显示sheet页对应标签
        showOrHiddenLabel(activeSheetName);

        // 设置sheet为选中状态
        SetActiveSheetCommand setActiveSheetCommand = new SetActiveSheetCommand(activeSheetName);
        setActiveSheetCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());

        // 上一步，下一步按钮显示
        if (orderSheetNames.size() <= 1) {
            this.getView().setEnable(false, "filltaskpreviousstep");
            this.getView().setEnable(false, "filltasknextstep");
            this.getView().setEnable(false, "sheetcombo");
        } else {
            this.getView().setEnable(true, "sheetcombo");
            if (index == 0) {
                this.getView().setEnable(false, "filltaskpreviousstep");
                this.getView().setEnable(true, "filltasknextstep");
            } else if (index == orderSheetNames.size() - 1) {
                this.getView().setEnable(true, "filltaskpreviousstep");
                this.getView().setEnable(false, "filltasknextstep");
            } else {
                this.getView().setEnable(true, "filltaskpreviousstep");
                this.getView().setEnable(true, "filltasknextstep");
            }
        }


    }

    /**
     * Reads the sheet selector from the full data entity; this value is the sheet name used by
     * every sheet-based lookup.
     */
    private String getActiveSheetName() {
        DynamicObject dy = getModel().getDataEntity(true);
        LOG.info("log1 current sheet name {} ", ((String) dy.get("sheetcombo")));
        return (String) dy.get("sheetcombo");
    }

    /**
     * Keeps the order of the input names and drops those with no or empty description. For
     * example, [s1, s2, s3] with {s1: "A", s3: "C"} gives ["A", "C"]. Empty input or no matches
     * give an empty list.
     */
    private List<String> getSheetNamesDesc(List<String> sheetNames) {
        if (sheetNames.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, String> maps = RPTTPLQUERYSERVICE.queryImportDataNameByNumber(sheetNames);
        if (maps.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> sheetNameDesc = Lists.newArrayListWithCapacity(maps.size());
        for (String sheetName : sheetNames) {
            if (StringUtils.isNotEmpty(maps.get(sheetName))) {
                sheetNameDesc.add(maps.get(sheetName));
            }
        }
        return sheetNameDesc;
    }

    /**
     * Every area panel is hidden first, so only the panels for areas found on the active sheet end
     * up visible.
     */
    private void showOrHiddenLabel(String activeSheetName) {
        for (AreaSettingEnum areaSettingEnum : AreaSettingEnum.values()) {
            this.getView().setVisible(false, "containflex" + areaSettingEnum.getValue());
        }
        LOG.info("log7 current sheet name {} ", activeSheetName);

        List<Long> fillTaskIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("fillTaskIds");
        DynamicObject rptTplByFillTask = reportQueryService.getRptTplByFillTasks(fillTaskIds, activeSheetName);
        LOG.info("log8 rptTplByFillTask {}", rptTplByFillTask);
        // With no template for these fill tasks and this sheet, the period labels are hidden and
        // the area panels stay hidden.
        if (HRObjectUtils.isEmpty(rptTplByFillTask)) {
            this.getView().setVisible(false, "labelap");
            this.getView().setVisible(false, "labelapyear");

            return;
        }

        this.getView().setVisible(true, "labelap");
        this.getView().setVisible(true, "labelapyear");

        boolean isCycrpt = false;

        // Whether the report is cyclic depends on the first fill task's report only. With no
        // report it counts as not cyclic and the labels are hidden.
        DynamicObject[] reportInfo = REPORT_QUERY_SERVICE.queryReportByFillTask(fillTaskIds.get(0));
        if (reportInfo.length > 0) {
            DynamicObject rptClass = reportInfo[0].getDynamicObject("reportclassify");
            isCycrpt = rptClass.getBoolean("iscycrpt");
        }

        String year = rptTplByFillTask.getString("year");
        if (isCycrpt) {
            String beLongPeriodName = rptTplByFillTask.getDynamicObject("belongperiod").getString("name");
            Label labelapYear = (Label) this.getView().getControl("labelapyear");
            Label labelap = (Label) this.getView().getControl("labelap");
            // For a cyclic report the year label reads "%s年" with the template year, and the
            // period label shows the belonging period's name.
            labelapYear.setText(String.format(ResManager.loadKDString("%s年", "FillTaskPlugin_2",
                    "sihc-soehrr-formplugin"), year));
            labelap.setText(beLongPeriodName);
        } else {
            this.getView().setVisible(false, "labelap");
            this.getView().setVisible(false, "labelapyear");
        }

        List<ReportCacheDto> reportCacheDtos = FillTaskHelper.getAreaDataBySheet(super.getSpreadParam());
        LOG.info("log10  reportCacheDtos.size {}", (reportCacheDtos.isEmpty() ? 0 : reportCacheDtos.size()));
        // Only AreaSettingDto entries open panels. The calculation area's panel is skipped when
        // the sheet also has a total-summary area.
        if (!reportCacheDtos.isEmpty()) {
            CacheObjInvoker invokerByName = super.getSheetData().getInvokerByName(getActiveSheetName());

            // 是否存在合计汇总区域
            List<AreaSettingDto> totalSummary = repCacheService.getExistAreaByType(invokerByName, AreaSettingEnum.TOTAL_SUMMARY);

            for (ReportCacheDto reportCacheDto : reportCacheDtos) {
                if (reportCacheDto instanceof AreaSettingDto) {
                    AreaSettingDto areaSettingDto = (AreaSettingDto) reportCacheDto;
                    AreaSettingEnum areaSetting = areaSettingDto.getAreaSetting();

                    // 存在合计汇总区域时计算区不展示
                    if (areaSetting == AreaSettingEnum.CAL && HRCollUtil.isNotEmpty(totalSummary)) {
                        continue;
                    }

                    this.getView().setVisible(true,
                            "containflex" + areaSetting.getValue());
                }
            }
        }
    }

    /**
     * 锁定所有sheet
     */
    private void lockAllSheet() {
        // The attachment panel is disabled with the lock. Sheet indexes run from 0 to n-1, so
        // three sheets send {"si": [0, 1, 2]}.
        this.getView().setEnable(false, "attachmentpanelap");
        // 锁定所有sheet
        List<String> orderSheetNames = FillTaskHelper.getOrderSheetNames(this.getView());
        List<Integer> indexNums = IntStream.range(0, orderSheetNames.size()).boxed().collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(orderSheetNames.size())));
        Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", indexNums);
        SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(), lockSheetMap);
    }

    /**
     * 解锁所有sheet
     */
    private void unLockAllSheet() {
        // Mirrors lockAllSheet: it enables the attachment panel and unlocks the same index range.
        this.getView().setEnable(true, "attachmentpanelap");
        // 解锁所有sheet
        List<String> orderSheetNames = FillTaskHelper.getOrderSheetNames(this.getView());
        List<Integer> indexNums = IntStream.range(0, orderSheetNames.size()).boxed().collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(orderSheetNames.size())));
        Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", indexNums);
        SpreadClientInvoker.invokeUnLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(), lockSheetMap);
    }

    /**
     * Opens the collect task detail in a new main tab. The page id joins form id, task id and
     * global session id, so one task in one session always yields the same page id. The custom
     * params match those set on the parent in afterDoOperation.
     */
    private void showDataReportTaskPage() {
        Long taskId = ((DynamicObject) this.getModel().getValue("collecttask")).getLong("id");
        DynamicObject dynamicObject = COLLECTTASKQUERYSERVICE.getCollectTask(taskId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_clcttaskdet");
        formShowParameter.setPageId("soehrr_clcttaskdet" + taskId + RequestContext.get().getGlobalSessionId());
        formShowParameter.setCaption(ResManager.loadKDString("采集任务详情-", "CollectTaskListPlugin_0", "sihc-soehrr-formplugin") + dynamicObject.getString("name"));
        formShowParameter.setCustomParam("id", taskId);
        formShowParameter.setCustomParam("fromSumReports", "fromSumReports");
        this.getView().showForm(formShowParameter);
    }
}
