/*
 * Runs a message-sending dialog that is opened for one of five actions, passed in the
 * "parameteroptype" custom parameter, with an "id" parameter whose type depends on the action.
 * During binding it chooses the visible button and fills the entry grid with execution units and
 * their notifiers, taken from fill-unit plan settings and filtered by employee status. It then
 * picks a default message template and copies that template's email, SMS and system texts into the
 * form. Before a send it checks the reject reason, text lengths, chosen channels, permissions and
 * a five-minute urge lock. After a successful send it builds one MessageContentDO per fill task,
 * notifier and channel, then sends the list, stores it on the fill tasks for timed publish, or for
 * "enable" stores a JSON template on the cycle task. The "cacheidf" page-cache flag tells
 * beforeClosed whether a send succeeded.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.service.bakcadre.BakEmployeeApplicationService;
import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.business.domain.tempmanage.impl.EmailMessageImpl;
import kd.sihc.soebs.business.domain.tempmanage.impl.OtherMessageImpl;
import kd.sihc.soebs.business.form.SoeAbstractFormPlugin;
import kd.sihc.soebs.business.formservice.MsgTemplateFormService;
import kd.sihc.soebs.business.queryservice.MsgTemplateQueryService;
import kd.sihc.soebs.business.queryservice.TempManageQueryService;
import kd.sihc.soebs.common.constants.MsgTemplateConstants;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.external.hrmp.HrmpExternalService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.CycleCollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillUnitPalnQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.constants.MsgOperateKeyConstants;
import kd.sihc.soehrr.common.constants.MsgSendConstants;
import kd.sihc.soehrr.common.entity.cyccollecttask.MessageTemplateDO;
import kd.sihc.soehrr.common.enums.MsgSendNameEnum;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This one object listens to the F7 pickers of both msgtemplate and msgnotifier, so beforeF7Select
 * has to branch on the field name. The constant interfaces it implements are only brought in for
 * their constants.
 */
public class MsgSendPlugin extends SoeAbstractFormPlugin implements BeforeF7SelectListener, MsgSendConstants, MsgTemplateConstants, MsgOperateKeyConstants {
    private static final Log LOG = LogFactory.getLog(MsgSendPlugin.class);
    /**
     * Used only in closedCallBack, to turn the primary keys of the chosen list rows into full
     * employee records before they are stored as notifiers.
     */
    private static final HRBaseServiceHelper hrpiemployee = new HRBaseServiceHelper("hrpi_employeef7query");
    private static final CollectTaskQueryService collectTaskQueryService = ServiceFactory.getService(CollectTaskQueryService.class);
    private static final FillTaskQueryService fillTaskQueryService = ServiceFactory.getService(FillTaskQueryService.class);
    private static final FillUnitPalnQueryService fillUnitPalnQueryService = ServiceFactory.getService(FillUnitPalnQueryService.class);
    private static final TempManageQueryService TEMP_MANAGE_QUERY_SERVICE = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(TempManageQueryService.class);
    private static final MsgTemplateQueryService MSG_TEMPLATE_QUERY_SERVICE = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(MsgTemplateQueryService.class);
    private static final CollectTaskApplicationService collectTaskApplicationService = kd.sdk.sihc.soecadm.business.servicehelper.ServiceFactory.getService(CollectTaskApplicationService.class);
    private static final CycleCollectTaskQueryService cycleCollectTaskQueryService = kd.sdk.sihc.soecadm.business.servicehelper.ServiceFactory.getService(CycleCollectTaskQueryService.class);
    // 用于防编辑(手工)催办按钮防重复点击
    private final DistributeSessionlessCache urgingCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(MsgSendPlugin.class.getName());
    /**
     * The cache key is this prefix plus the fill task id only, with no user in it. A mark left by
     * any send therefore blocks every later urge of the same task until it expires.
     */
    private static final String URGING_CACHE_KEY = "urgingFillTaskId_";

    /**
     * 300 is the timeout passed to urgingCache.put in checkUrgentTime; the tip shown on a hit
     * calls this five minutes.
     */
    private static final int URGING_TIMEOUT = 5 * 60;
    /**
     * Maps each action to the value that queryMsgTemplate uses to narrow the template list, in
     * both beforeF7Select and setDefTemplate. "publish" and "timed_publish" share a value, so they
     * offer the same templates. An action missing from this map yields null.
     */
    public static Map<String, Long> STATUS_NUMBER_MAPPING = Maps.newHashMapWithExpectedSize(5);
    /**
     * Maps a variable's field name to its display name and is handed to the template parsers. It
     * is rebuilt from the selected template's use scene before each parse, in both
     * setSendMessageListInfo and executePreOperation.
     */
    private Map<String, String> LABEL_VARIABLE_MAP = Maps.newHashMap();

    static {
        STATUS_NUMBER_MAPPING.put("publish", 4010L);
        STATUS_NUMBER_MAPPING.put("timed_publish", 4010L);
        STATUS_NUMBER_MAPPING.put("urgent", 4020L);
        STATUS_NUMBER_MAPPING.put("repulse", 4030L);
        STATUS_NUMBER_MAPPING.put("enable", 4040L);
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // previewlbl and vectorap both lead to the preview branch of click. The variable labels
        // are wired separately, in onGetControl.
        addClickListeners("previewlbl","vectorap");
        //获取消息模板控件
        BasedataEdit msgTem = this.getControl("msgtemplate");
        msgTem.addBeforeF7SelectListener(this);
        BasedataEdit msgnotifier = this.getView().getControl("msgnotifier");
        msgnotifier.addBeforeF7SelectListener(this);
    }



    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        String opType = (String)formShowParameter.getCustomParam("parameteroptype");
        // The dialog caption comes from the action key, so each action opens under its own title.
        formShowParameter.setCaption(MsgSendNameEnum.valueByKey(opType).getDesc());
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Order matters here. setDefTemplate writes msgtemplate, and setMesModule then reads that
        // value to fill the theme, texts and channel flags. Swapping them would leave the texts
        // empty on first open.
        String opType = (String)this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        setVisible(opType);
        setMsgnotifierEntity(opType);
        setDefTemplate(opType);
        setMesModule();
        showCycEnable(opType);
    }

    private void showCycEnable(String opType) {
        // The toast only shows when the dialog was opened over a cycle collect task form, meaning
        // that form has already been enabled by the time this dialog binds.
        if ("enable".equals(opType)) {
            IFormView parentView = this.getView().getParentView();
            if (Objects.nonNull(parentView) && "soehrr_cyccollecttask".equals(parentView.getEntityId())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "MsgSendPlugin_3", "sihc-soehrr-formplugin",new Object[0]));
            }
        }
    }

    private void filterEmployeeBusinessstatus() {
        // Rebuilds every row's notifier list from a per-unit employee filter. It collects notifier
        // ids by execution unit, keeping the first row when two rows share a unit. It calls
        // filterEmployee once per unit, then clears each row and refills it with what came back.
        // Rows with the same unit all receive the first row's filtered list.
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        Map<Long,List<Long>> notifierIdsByUnit = entryentity.stream().collect(Collectors
                .toMap((row) -> row.getDynamicObject("exeunit").getLong("id"),
                (row)-> row.getDynamicObjectCollection("msgnotifier").stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(Collectors.toList()),
                (k1,k2)->k1));
        Map<Long,List<DynamicObject>> emp = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> longListEntry : notifierIdsByUnit.entrySet()) {
            // A unit with no notifiers is never queried, so it has no key in emp. Its rows are
            // cleared below and stay empty.
            if (longListEntry.getValue()!=null && longListEntry.getValue().size()>0) {
                List<DynamicObject> dynamicObjects =
                        kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(BakEmployeeApplicationService.class)
                                .filterEmployee(longListEntry.getKey(), longListEntry.getValue());
                emp.put(longListEntry.getKey(),dynamicObjects);
            }
        }
        for (DynamicObject dynamicObject : entryentity) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("msgnotifier");
            // Clearing first means a unit whose filter returns nothing ends up with no notifiers,
            // rather than keeping the ones it had before.
            dynamicObjectCollection.clear();
            if(emp.get(dynamicObject.getDynamicObject("exeunit").getLong("id"))!=null){
                emp.get(dynamicObject.getDynamicObject("exeunit").getLong("id")).forEach(employee ->{
                    DynamicObject msgnotifier = dynamicObjectCollection.addNew();
                    msgnotifier.set("fbasedataid", employee);
                });
            }
        }

    }

    /**
     * 设置button可见性
     * 定时发布可见-保存按钮
     * 打回可见-确定按钮
     * 其他可见-发送按钮
     */
    private void setVisible(String opType){
        //定时发布可见-保存
        if ("timed_publish".equals(opType)) {
            // Exactly one of save, besure and send stays visible. publish, urgent, enable and any
            // other action fall into the last branch and get send.
            this.getView().setVisible(Boolean.TRUE, "save");
            this.getView().setVisible(Boolean.FALSE, "send","besure");
        } else if ("repulse".equals(opType)){
            this.getView().setVisible(Boolean.TRUE, "besure");
            this.getView().setVisible(Boolean.FALSE, "send","save");
        }else {
            this.getView().setVisible(Boolean.FALSE, "save","besure");
            this.getView().setVisible(Boolean.TRUE, "send");
        }
    }

    private void setMsgnotifierEntity(String opType){
        // The "id" parameter is read with a different type for each action: a Long collect task id
        // for publish and timed_publish, a List of fill task ids for urgent, a Long fill task id
        // for repulse, and a Long cycle task id for enable.
        if ("publish".equals(opType) || "timed_publish".equals(opType)) {
            Long collectId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
            //获取采集任务实体数据
            DynamicObject collectTask = collectTaskQueryService.getCollectAllPropertyTaskById(collectId);
            // 采集下所有填报任务
            DynamicObject[] fillTasks = fillTaskQueryService.queryALlFillTasks(collectId);
            // Keyed by execution unit id. A fill task whose unit has no plan entry gets null in
            // the msgnotifier field below.
            Map<Long, DynamicObjectCollection> notifiersByUnit = getConfigMsgNotifier(collectTask);
            TableValueSetter msgnotifierTVS = new TableValueSetter();
            // Each pass adds one value to each of the three fields, which together make one row.
            // Sorting by the unit's sort code fixes the row order. For example, units with sort
            // codes "02" and "01" end up as rows 0 and 1 in the order "01", "02".
            Arrays.stream(fillTasks).sorted(Comparator.comparing(dynamicObject -> dynamicObject.getString("exeunit.sortcode"))).forEach((dynamicObject)->{
                msgnotifierTVS.addField("filltaskid", new Object[] { dynamicObject.getLong("id") });
                msgnotifierTVS.addField("exeunit", new Object[] { dynamicObject.getDynamicObject("exeunit").getLong("id")});
                msgnotifierTVS.addField("msgnotifier", new Object[] {notifiersByUnit.get(dynamicObject.getDynamicObject("exeunit").getLong("id"))});
            });
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // The rows must exist in the model before filterEmployeeBusinessstatus runs, because
            // that method reads and rewrites them through getModel().
            model.batchCreateNewEntryRow("entryentity", msgnotifierTVS);
            filterEmployeeBusinessstatus();
        }
        if("urgent".equals(opType)){
            List<Long> fillTasktIds = (List<Long>)this.getView().getFormShowParameter().getCustomParam("id");

            DynamicObject[] fillTasks = fillTaskQueryService.queryFillTasks(fillTasktIds.toArray());
            // All selected fill tasks are treated as belonging to the collect task of the first
            // one, so the notifier settings come from that task's plan alone.
            DynamicObject collectTask = collectTaskQueryService.getCollectAllPropertyTaskById(fillTasks[0].getLong("solution"));

            Map<Long, DynamicObjectCollection> notifiersByUnit =getConfigMsgNotifier(collectTask);
            TableValueSetter msgnotifierTVS = new TableValueSetter();
            Arrays.stream(fillTasks).sorted(Comparator.comparing(dynamicObject -> dynamicObject.getString("exeunit.sortcode"))).forEach((dynamicObject)->{
                msgnotifierTVS.addField("filltaskid", new Object[] { dynamicObject.getLong("id") });
                msgnotifierTVS.addField("exeunit", new Object[] { dynamicObject.getDynamicObject("exeunit").getLong("id")});
                msgnotifierTVS.addField("msgnotifier", new Object[] {notifiersByUnit.get(dynamicObject.getDynamicObject("exeunit").getLong("id"))});
            });
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.batchCreateNewEntryRow("entryentity", msgnotifierTVS);
            filterEmployeeBusinessstatus();
            // 将通知人替换为填报人(已打回状态)
            Map<Long, DynamicObject> reportperson = Arrays.stream(fillTasks).filter(dynamicObject -> "C".equals(dynamicObject.getString("taskstatus")))
                    .filter(dynamicObject -> !HRObjectUtils.isEmpty(dynamicObject.getDynamicObject("reportperson"))).collect(
                            Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject.getDynamicObject("reportperson")));
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("msgnotifier");
                // Rows whose task is not in the map keep the filtered plan notifiers from above.
                if (reportperson.containsKey(dynamicObject.getLong("filltaskid"))) {
                    dynamicObjectCollection.clear();
                    if (!HRObjectUtils.isEmpty(reportperson.get(dynamicObject.getLong("filltaskid")))) {
                        DynamicObject msgnotifier = dynamicObjectCollection.addNew();
                        msgnotifier.set("fbasedataid", reportperson.get(dynamicObject.getLong("filltaskid")));
                    }
                }
            }
        }
        if("repulse".equals(opType)){
            // Repulse always targets a single fill task, so exactly one row is created. Its only
            // notifier is the task's report person, and no employee filter is applied.
            Long fillTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject fillTask = fillTaskQueryService.queryFillTask(fillTaskId);
            getModel().createNewEntryRow("entryentity");
            getModel().setValue("filltaskid",fillTask.getLong("id"),0);
            getModel().setValue("exeunit",fillTask.getDynamicObject("exeunit"),0);
            // 设置填报人
            DynamicObjectCollection dynamicObjectCollection= ((DynamicObject)getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity")
                    .get(0)).getDynamicObjectCollection("msgnotifier");
            DynamicObject msgnotifier = dynamicObjectCollection.addNew();
            msgnotifier.set("fbasedataid",fillTask.getDynamicObject("reportperson"));
        }
        if("enable".equals(opType)){
            // Enable has no fill tasks yet. Rows come from the fill units of every taskfillobjs
            // entry, with no filltaskid, one row per distinct unit.
            Long cycId = (Long)this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject cycleCollectTaskInfo = cycleCollectTaskQueryService.getAllPropertyTaskById(cycId);
            DynamicObjectCollection taskFillObjEntry = cycleCollectTaskInfo.getDynamicObjectCollection("taskfillobjs");
            List<DynamicObject> invokeUnits = new ArrayList<>();
            Set<Long> invokeUnitIds = new HashSet<>();
            for (DynamicObject dynamicObject : taskFillObjEntry) {
                DynamicObjectCollection fillUnits = dynamicObject.getDynamicObjectCollection("fillunits");
                for (DynamicObject fillUnit : fillUnits) {
                    invokeUnits.add(fillUnit);
                    invokeUnitIds.add(fillUnit.getLong("fbasedataid_id"));
                }
            }
            // If a unit appears under several taskfillobjs entries, the first occurrence supplies
            // its sort code and id. The id set above already removes the duplicates.
            Map<Long, DynamicObject> idInfoMap = invokeUnits.stream()
                    .collect(
                            Collectors.toMap(dynamicObject -> dynamicObject.getLong("fbasedataid_id"),
                                    dynamicObject -> dynamicObject,
                                    (k1, k2) -> k1));
            // 查询出所有填报单位下的通知人
            Map<Long, DynamicObjectCollection> notifiersByUnit =getConfigMsgNotifier(cycleCollectTaskInfo);
            TableValueSetter msgnotifierTVS = new TableValueSetter();
            // Sorted by the sort code of the referenced unit, the same ordering the publish and
            // urgent branches use.
            invokeUnitIds.stream().sorted(Comparator.comparing(unitId -> idInfoMap.get(unitId).getDynamicObject("fbasedataid").getString("sortcode"))).forEach((unitId)->{
                msgnotifierTVS.addField("exeunit", new Object[] { idInfoMap.get(unitId).getLong("fbasedataid_id")});
                msgnotifierTVS.addField("msgnotifier", new Object[] {notifiersByUnit.get(idInfoMap.get(unitId).getLong("fbasedataid_id"))});
            });
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.batchCreateNewEntryRow("entryentity", msgnotifierTVS);
            filterEmployeeBusinessstatus();
        }
    }

    /**
     * 按执行单位获取填报单位设置中配置的通知人
     */
    private Map<Long, DynamicObjectCollection> getConfigMsgNotifier(DynamicObject collectTask) {
        DynamicObject reportclassify = collectTask.getDynamicObject("reportclassify");
        DynamicObject disunit = collectTask.getDynamicObject("disunit");
        // 查询 关联此采集任务的 所有填报单位设置
        DynamicObject[] dynamicObjects = fillUnitPalnQueryService.queryFillUnitPlanByRptcls(disunit.getLong("id"), reportclassify.getLong("id"));
        // Finds the fill-unit plans for the task's dispatching unit and report classification,
        // flattens all of their entry rows, and maps each row's execution unit id to its notifier
        // collection. When two plan rows name the same unit, the first one wins. The same lookup
        // serves both collect tasks and cycle collect tasks, since both carry reportclassify and
        // disunit.
        return Arrays.stream(dynamicObjects)
                .flatMap((dynamicObject -> dynamicObject.getDynamicObjectCollection("entryentity").stream()))
                .collect(Collectors.toMap(planEntry -> planEntry.getDynamicObject("exeunit").getLong("id"),
                        planEntry -> planEntry.getDynamicObjectCollection("msgnotifier"),
                        (k1,k2)->k1));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey=beforeF7SelectEvent.getProperty().getName();
        // The action decides which template group the template picker offers.
        String opType = (String)this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        if (HRStringUtils.equals("msgtemplate", fieldKey)) {
            // The template list is limited to templates visible to the current user's permitted
            // orgs and to the action's mapping value. When the user has no permitted-org result,
            // tempIds stays empty and the "in" filter gets an empty list.
            List<Long> userOrgFilter = getUserOrgFilter();
            List<Long> tempIds = new ArrayList<>(16);
            if (userOrgFilter != null) {
                QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("soebs_msgtemplate", userOrgFilter, true);
                DynamicObject[] result = MSG_TEMPLATE_QUERY_SERVICE.queryMsgTemplate(qFilter, STATUS_NUMBER_MAPPING.get(opType));
                tempIds = Arrays.stream(result).map(res -> res.getLong("id")).collect(Collectors.toList());
            }
            // 添加邮件列表过滤 根据当前登陆者的权限，过滤出符合权限的邮件模板
            QFilter tempIdFilter = new QFilter("id", "in",tempIds);
            beforeF7SelectEvent.getCustomQFilters().add(tempIdFilter);
        }
        if (HRStringUtils.equals("msgnotifier", fieldKey)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            // Only the first selected row is used, so the notifier picker is scoped to that row's
            // execution unit.
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("entryentity");
            DynamicObject orgDyn = ((DynamicObject)orgEntity.get(selectRows[0])).getDynamicObject("exeunit");
            // Builds the data rule for the row's unit, including its subordinate units. When no
            // rule comes back, an id = null condition is added instead of leaving the list without
            // a filter.
            QFilter matchDataRule = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(BakEmployeeApplicationService.class).matchDataRuleForIncludesub((Long) orgDyn.getPkValue());
            if (matchDataRule != null) {
                beforeF7SelectEvent.getCustomQFilters().add(matchDataRule);
            } else {
                QFilter qFilter = new QFilter("id", "=", null);
                beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            }

            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // The action id "msgnotifier" routes the picker's result to closedCallBack, which
            // writes the chosen people into the row itself.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "msgnotifier"));

        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("msgnotifier".equals(closedCallBackEvent.getActionId())) {
            // A null return means the picker was closed without confirming, so the row's notifiers
            // are left as they were.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // Keeps only the first ten picks. With 13 rows, needRemoveTotal is 3 and the loop runs
            // for i = 10, 11 and 12, so those three are removed and a tip is shown.
            if (returnData.size() > 10) {
                ListSelectedRowCollection needRemoveList = new ListSelectedRowCollection();
                int needRemoveTotal = returnData.size() - 10;
                for (int i = returnData.size() - needRemoveTotal; i < returnData.size(); i++) {
                    needRemoveList.add(returnData.get(i));
                }
                returnData.removeAll(needRemoveList);
                this.getView().showTipNotification(ResManager.loadKDString("最多可以选择10位通知人。", "MsgSendPlugin_0", "sihc-soehrr-formplugin",new Object[0]));
            }
            // Primary keys are cast to Long, and the matching employees are then loaded in one
            // query. Notifiers are rebuilt in the order that query returns, not in the order they
            // were picked.
            List<Long> employeeIds = returnData.stream().map((row) -> (Long)row.getPrimaryKeyValue()).collect(Collectors.toList());
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            // Writes into the first selected row, the same row that beforeF7Select used to scope
            // the picker.
            DynamicObjectCollection msgnotifier = ((DynamicObject)entryentity.get(selectRows[0])).getDynamicObjectCollection("msgnotifier");
            DynamicObject[] employees = hrpiemployee.loadDynamicObjectArray((new QFilter("id", "in", employeeIds)).toArray());
            msgnotifier.clear();
            Arrays.stream(employees).forEach((employee) -> {
                DynamicObject notifier = msgnotifier.addNew();
                notifier.set("fbasedataid", employee);
            });
            this.getView().updateView("entryentity");
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        // Only the "send" key is checked here. Any other operation passes through without
        // validation.
        String operateKey = operate.getOperateKey();

        String opType = (String)this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        if ("send".equals(operateKey)) {
            if ("repulse".equals(opType)) {
                // A blank reason cancels the send. The field is reset to an empty string before
                // returning.
                String rejectreason = getModel().getValue("rejectreason").toString();
                if (HRStringUtils.isEmpty(rejectreason)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“打回原因”。", "MsgSendPlugin_16", "sihc-soehrr-formplugin",new Object[0]));
                    getModel().setValue("rejectreason", "");
                    args.setCancel(true);
                    return;
                }
            }
            // When isreject is off, only the permission checks run and no text is validated. The
            // same flag later decides in afterDoOperation whether any message is built at all.
            boolean isRejectMsg = (boolean)getModel().getValue("isreject");
            if (!isRejectMsg) {
                if (checkAuthor(args)) {
                    args.setCancel(true);
                    return;
                }

            }else {
                // 校验富文本
                RichTextEditor emailRichText = checkRichTextEditor();
                if(emailRichText == null){
                    args.setCancel(true);
                    return;
                }
                // 校验字段长度
                if (checkManRecord()) {
                    args.setCancel(true);
                    return;
                }

                // 获取通知方式
                boolean emailBool = getView().getModel().getDataEntity().getBoolean("email");
                boolean smsBool = getView().getModel().getDataEntity().getBoolean("sms");
                boolean sysBool = getView().getModel().getDataEntity().getBoolean("sys");
                if (!emailBool && !smsBool && !sysBool) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“通知方式”。", "MsgSendPlugin_1", "sihc-soehrr-formplugin",new
                            Object[0]));
                    args.setCancel(true);
                    return;
                }
                RichTextEditor email =  this.getView().getControl("emailtemplate");
                String sms = getView().getModel().getDataEntity().getString("smstemplate");
                String sys = getView().getModel().getDataEntity().getString("systemplate");

                boolean flag = false;
                int num = 0;
                // Counts the chosen channels whose body is empty. For example, email and SMS
                // chosen with both bodies blank gives num = 2 and the numbered message; one blank
                // body gives the plain message.
                if(emailBool == true && (email == null ||  HRStringUtils.isEmpty(email.getText()))){
                    flag = true;
                    num++;
                }
                if(smsBool == true && StringUtils.isEmpty(sms)){
                    flag = true;
                    num++;
                }
                if(sysBool == true && StringUtils.isEmpty(sys)) {
                    flag = true;
                    num++;
                }
               if(flag == true){
                   String message;
                   if (num > 1) {
                       message = String.format(ResManager.loadKDString("请按要求填写“正文（%s）”。", "MsgSendPlugin_7", "sihc-soehrr-formplugin", new Object[0]),num);
                   } else {
                       message = ResManager.loadKDString("请按要求填写“正文”。", "MsgSendPlugin_2", "sihc-soehrr-formplugin", new Object[0]);
                   }
                   this.getView().showTipNotification(message);
                   args.setCancel(true);
                   return;
                }
                // 校验操作权限
                if (checkAuthor(args)){
                    args.setCancel(true);
                    return ;
                }
                // The urge lock is checked last because checkUrgentTime writes the cache marks. A
                // send cancelled by an earlier check therefore never locks its tasks.
                if ("urgent".equals(opType)) {
                    DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    List<Long> fillTaskIds = dynamicObjectCollection.stream().map((dynamicObject -> dynamicObject.getLong("filltaskid"))).collect(Collectors.toList());
                    // With "urgent" this keeps only tasks in status A or C, so tasks in any other
                    // status are neither checked against the lock nor marked.
                    DynamicObject[] fillTasks = getDynamicObjects(fillTaskIds,opType);
                    if (checkUrgentTime(fillTasks)){
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 校验发布，打回，催办
     */
    private boolean checkAuthor(BeforeDoOperationEventArgs args) {
        // Returns true when the send must be cancelled. publish, timed_publish, urgent and repulse
        // each load the collect task and check one button permission for the current user. If that
        // passes, checkPerm checks the org scope. For "enable" no task is loaded, so the method
        // returns false without checking anything.
        String opType = (String)this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        DynamicObject collectTaskInfo = null;
        if ("publish".equals(opType) || "timed_publish".equals(opType)) {
            // 校验当前登陆人在采集任务上是否有发布权限
            Long collectId = (Long)this.getView().getFormShowParameter().getCustomParam("id");
            collectTaskInfo = collectTaskQueryService.getCollectAllPropertyTaskById(collectId);
            // The permission item id is passed through as given. A false result shows the publish
            // error and stops before the org check.
            Boolean flag = checkPermission("soehrr_collecttask", "1CAAHEJOTG0U");
            if (!flag){
                String noAuthority = ResManager.loadKDString("无“采集任务”的“发布”权限，请联系管理员。", "MsgSendPlugin_17", "sihc-soehrr-formplugin",new Object[0]);
                this.getView().showErrorNotification(noAuthority);
                return true;
            }

        } else if ("urgent".equals(opType)) {
            List<Long> fillTasktIds = (List<Long>)this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject[] fillTasks = fillTaskQueryService.queryFillTasks(fillTasktIds.toArray());
            // As in setMsgnotifierEntity, the collect task is taken from the first listed fill
            // task.
            collectTaskInfo = collectTaskQueryService.getCollectAllPropertyTaskById(fillTasks[0].getLong("solution"));
            //填报任务》催办
            Boolean flag = checkPermission("soehrr_filltask", "36=W+RGAXXXV");
            if (!flag){
                String noAuthority = ResManager.loadKDString("无“填报任务”的“催办”权限，请联系管理员。", "MsgSendPlugin_18", "sihc-soehrr-formplugin",new Object[0]);
                this.getView().showErrorNotification(noAuthority);
                return true;
            }
        } else if ("repulse".equals(opType)) {
            Long fillTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject fillTask = fillTaskQueryService.queryFillTask(fillTaskId);
            collectTaskInfo = collectTaskQueryService.getCollectAllPropertyTaskById(fillTask.getLong("solution"));
            //填报任务》打回
            Boolean flag = checkPermission("soehrr_filltask", "4730fc9f000000ae");
            if (!flag){
                String noAuthority = ResManager.loadKDString("无“填报任务”的“打回”权限，请联系管理员。", "MsgSendPlugin_19", "sihc-soehrr-formplugin",new Object[0]);
                this.getView().showErrorNotification(noAuthority);
                return true;
            }
        }
        if (collectTaskInfo != null) {
            // checkPerm returns true when access is allowed, so its result is negated into this
            // method's cancel meaning.
            return !checkPerm(collectTaskInfo);
        }
        return false;
    }

    /**
     * 检查当前用户按钮权限
     */
    private boolean checkPermission(String pageNum, String permItem) {
        // Checks the button permission of the current user within the "soehrr" app on the given
        // page.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soehrr", pageNum, permItem);
    }

    private boolean checkPerm(DynamicObject collectTaskInfo) {
        // Checks two org layers in turn. The dispatching unit must be among the user's admin orgs
        // for the collect task's disunit field, and the task org must be among the user's
        // permitted orgs. A null or empty result skips its layer. Full org access in either layer
        // returns true at once, so a later layer is not consulted.
        DynamicObject org = collectTaskInfo.getDynamicObject("org");
        DynamicObject disUnit = collectTaskInfo.getDynamicObject("disunit");
        // 权限检查 查询当前用户在 采集任务 发布权限下 管理范围组织
        AuthorizedOrgResult userAdminOrgs = collectTaskApplicationService.getUserAdminOrgs("soehrr_collecttask", "disunit");
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        if (!HRObjectUtils.isEmpty(userAdminOrgs)) {
            // Returning here skips the task-org check below entirely.
            if (userAdminOrgs.isHasAllOrgPerm()) {
                return true;
            }

            List<Long> hasPermOrgs = userAdminOrgs.getHasPermOrgs();
            // On failure the error names the unit in the user's locale and returns false, which
            // checkAuthor turns into a cancel.
            if (!hasPermOrgs.contains(disUnit.getLong("id"))) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前用户没有%s的权限，请联系管理员。", "CollectTaskPlugin_29", "sihc-soehrr-formplugin", new Object[0]), disUnit.getLocaleString("name")));
                return false;
            }
        }

        if (!HRObjectUtils.isEmpty(userHasPermOrgs)) {
            if (userHasPermOrgs.hasAllOrgPerm()) {
                return true;
            }

            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            if (!hasPermOrgs.contains(org.getLong("id"))) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前用户没有%s的权限，请联系管理员。", "CollectTaskPlugin_29", "sihc-soehrr-formplugin", new Object[0]), org.getLocaleString("name")));
                return false;
            }
        }
        return true;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Runs only after a successful "send". The flag is set before the isreject check, so
        // beforeClosed treats even a send without messages as a success.
        if ("send".equals(operateKey) && operationResult!=null && operationResult.isSuccess()) {
            String opType = (String) this.getView().getFormShowParameter().getCustomParam("parameteroptype");
            // 增加缓存标记
            getPageCache().put("cacheidf","1");
            // 未勾选发送消息时不再处理
            boolean isRejectMsg = (boolean)getModel().getValue("isreject");
            if (!isRejectMsg) {
                return;
            }
            // Enable sends nothing now. The dialog state built by generateObject is stored as JSON
            // in the cycle task's msgcontent_tag, the parent is told it was saved and refreshed,
            // and the method returns.
            if ("enable".equals(opType)) {
                // 回填标签
                Long cycleCollectId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
                DynamicObject cycleCollectInfo =cycleCollectTaskQueryService.getAllPropertyTaskById(cycleCollectId);
                MessageTemplateDO messageTemplateDO = this.generateObject();
                String MsgContent = JSON.toJSONString(messageTemplateDO);
                cycleCollectInfo.set("msgcontent_tag",MsgContent);
                cycleCollectTaskQueryService.update(cycleCollectInfo);
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MsgSendPlugin_20", "sihc-soehrr-formplugin",new Object[0]));
                this.getView().sendFormAction(this.getView().getParentView());
                return;
            }
            DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            List<Long> fillTaskIds = dynamicObjectCollection.stream().map((dynamicObject -> dynamicObject.getLong("filltaskid"))).collect(Collectors.toList());
            // Tasks are queried again with each action's status filter, so tasks whose status
            // changed after the dialog opened drop out here and are not messaged. A null or empty
            // result falls into the notices below.
            DynamicObject[] fillTasks = getDynamicObjects(fillTaskIds, opType);
            // The "page" parameter tells where the dialog was opened from. "publishDetails" and
            // "repulseDetails" change where the notices go.
            String customParam = (String)this.getView().getFormShowParameter().getCustomParam("page");
            if (fillTasks==null || fillTasks.length==0){
                // With no eligible task, publish from the details page reopens the task details
                // with "error". Otherwise the parent view gets the tip and is refreshed.
                if ("publish".equals(opType)){
                    if ("publishDetails".equals(customParam)){
                        // 发送失败，打开采集任务详情
                       showDataReportTaskPage("error",opType);
                        return;
                    }
                    if (this.getView().getParentView()!=null){
                        this.getView().getParentView().showTipNotification(ResManager.loadKDString("仅待上报的填报任务，允许发送消息。", "MsgSendPlugin_8", "sihc-soehrr-formplugin",new Object[0]));
                        this.getView().sendFormAction(this.getView().getParentView());
                    }

                    return;
                }else if ("urgent".equals(opType)) {
                    // Urge and ordinary repulse report to the grandparent view, and both levels
                    // are null-checked before use.
                    if (this.getView().getParentView()==null || this.getView().getParentView().getParentView()==null){
                        return;
                    }
                    this.getView().getParentView().getParentView().showTipNotification(ResManager.loadKDString("仅待上报或已打回的填报任务允许催办。", "MsgSendPlugin_9", "sihc-soehrr-formplugin",new Object[0]));
                    this.getView().sendFormAction(this.getView().getParentView().getParentView());
                    return;
                }else if ("repulse".equals(opType)){
                    if ("repulseDetails".equals(customParam)){
                        if (this.getView().getParentView()!=null){
                            this.getView().getParentView().showTipNotification(ResManager.loadKDString("仅已上报的填报任务允许打回。", "MsgSendPlugin_10", "sihc-soehrr-formplugin",new Object[0]));
                            this.getView().sendFormAction(this.getView().getParentView());
                        }
                        return;
                    }
                    if (this.getView().getParentView()==null|| this.getView().getParentView().getParentView()==null){
                        return;
                    }
                    this.getView().getParentView().getParentView().showTipNotification(ResManager.loadKDString("仅已上报的填报任务允许打回。", "MsgSendPlugin_10", "sihc-soehrr-formplugin",new Object[0]));
                    this.getView().sendFormAction(this.getView().getParentView().getParentView());
                    return;
                }
                if (this.getView().getParentView()!=null) {
                    this.getView().getParentView().showTipNotification(ResManager.loadKDString("操作失败，数据可能已被其他人处理。", "MsgSendPlugin_11", "sihc-soehrr-formplugin",new Object[0]));
                }
                return;
            }
            // The collect task of the first remaining fill task supplies the variables for every
            // message in this batch.
            DynamicObject collectTask = collectTaskQueryService.getCollectAllPropertyTaskById(fillTasks[0].getLong("solution"));
            // 构造收发件人
            Map<Long, DynamicObject> fillTaskIdMap = Arrays.stream(fillTasks).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject, (k1, k2) -> k1));
            // Each still-eligible fill task is mapped to the notifiers of the grid row carrying
            // its id. Rows whose task dropped out are ignored.
            Map<DynamicObject, List<DynamicObject>> fillTaskMap = getFillTaskInfo(fillTaskIdMap);
            // 查询通知人联系方式及对应的系统用户
            Map<Long, List<Map<String, Object>>> perContact = getPerContactInfoMap();
            // User ids are only looked up when some contact info was found. Otherwise perSysIdMap
            // is null, and system messages get user id 0.
            Set<Long> personIdSet = MapUtils.isNotEmpty(perContact)? perContact.keySet(): null;
            Map<Long, Long> perSysIdMap = getPerSysIdMap(personIdSet);
            List<MessageContentDO> messageContentDOList = new ArrayList<>(10);
            RichTextEditor emailRichText =  this.getView().getControl("emailtemplate");
            String emailTemplate = emailRichText.getText();
            String smsTemplate = getModel().getDataEntity().getString("smstemplate");
            String sysTemplate = getModel().getDataEntity().getString("systemplate");
            boolean email = (boolean) getView().getModel().getDataEntity().getBoolean("email");
            boolean sms = (boolean) getView().getModel().getDataEntity().getBoolean("sms");
            boolean sys = (boolean) getView().getModel().getDataEntity().getBoolean("sys");
            // Each chosen channel adds one message per fill task and notifier. For example, two
            // tasks with three notifiers each and both email and system chosen give 2 × 3 × 2 = 12
            // messages.
            if (email) {
                ITempManageParser emailMessageParser = new EmailMessageImpl();
                setSendMessageListInfo(emailMessageParser, fillTaskMap, null, perContact, messageContentDOList, emailTemplate, MessageChannels.EMAIL, collectTask);
            }
            if (sms) {
                ITempManageParser otherMessageParser = new OtherMessageImpl();
                setSendMessageListInfo(otherMessageParser, fillTaskMap, null, perContact, messageContentDOList, smsTemplate, MessageChannels.SMS, collectTask);
            }
            if (sys) {
                ITempManageParser otherMessageParser = new OtherMessageImpl();
                setSendMessageListInfo(otherMessageParser, fillTaskMap, perSysIdMap, perContact, messageContentDOList, sysTemplate, MessageChannels.MC, collectTask);
            }
            if("timed_publish".equals(opType)) {
                // Timed publish stores the messages instead of sending them. They are grouped by
                // the single fill task id in busObjId, each task's own list is written as JSON
                // into its msgcontent_tag, and the tasks are saved together.
                Map<Long, List<MessageContentDO>> messageContentDOMap = messageContentDOList.stream().collect(Collectors.groupingBy(messageContentDO -> (Long) messageContentDO.getBusObjId().get(0)));
                for (DynamicObject fillTask : fillTasks) {
                    List<MessageContentDO> messageContentDOS = messageContentDOMap.get(fillTask.getLong("id"));
                    String MsgContent = JSON.toJSONString(messageContentDOS);
                    fillTask.set("msgcontent_tag", MsgContent);
                }
                FillTaskService.ins().updateFillTask(fillTasks);
            }else {
                // 根据 填报任务 信息，以及 根据填报单位 通知人 信息，发送消息通知
                ReminderMessageService.batchSendMessage(messageContentDOList);
            }
            // publish, timed_publish, and repulse opened from the details page report to the
            // parent view. Publish from the details page instead reopens the details with
            // "success". Urge and ordinary repulse report to the grandparent view.
            if ("publish".equals(opType) || "timed_publish".equals(opType) || ("repulse".equals(opType) && "repulseDetails".equals(customParam))) {
                if ("publishDetails".equals(customParam)) {
                    // 发送成功，打开采集任务详情
                    showDataReportTaskPage("success",opType);
                    return;
                }else {
                    if (this.getView().getParentView() != null) {
                        // The enum value for the action fills the "%1$s" placeholder of the
                        // success text.
                        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("%1$s成功。", "MsgSendPlugin_12", "sihc-soehrr-formplugin", new Object[]{MsgSendNameEnum.valueByKey(opType).getVlaue()}));
                        this.getView().sendFormAction(this.getView().getParentView());
                    }
                    return;
                }

                }else {
                if (this.getView().getParentView()==null|| this.getView().getParentView().getParentView()==null){
                    return;
                }
                this.getView().getParentView().getParentView().showSuccessNotification(ResManager.loadKDString("%1$s成功。", "MsgSendPlugin_12", "sihc-soehrr-formplugin",new Object[]{MsgSendNameEnum.valueByKey(opType).getVlaue()}));
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
                return;
            }
        }

    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //为了处理填报任务打回，发送成功，弹出弹框，关闭发送按钮，穿透任务详情亦被关闭情况
        //目前采用缓存数据 cacheidf 值：成功1，失败空
        String cacheidf = getPageCache().get("cacheidf");
        if (!HRStringUtils.isEmpty(cacheidf)) {
            return;
        }
        String opType = (String)this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        String customParam = (String)this.getView().getFormShowParameter().getCustomParam("page");
        // A publish dialog opened from the details page reopens the details with "close" when it
        // is dismissed without a successful send.
        if (("publish".equals(opType) || "timed_publish".equals(opType)) && "publishDetails".equals(customParam)){
            showDataReportTaskPage("close",opType);
        }
    }

    /**
     * 打开采集任务-详情
     */
    private void showDataReportTaskPage(String successIdf,String opType) {
        // 重新打开采集任务详情
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        // Opens the collect task's details in a new main tab. The page id is built from the form
        // id, the task id and the global session id; for task 42 it starts with
        // "soehrr_clcttaskdet42". The result flag ("success", "error" or "close") and the action
        // travel as custom parameters.
        DynamicObject dynamicObject = collectTaskQueryService.getCollectTask(taskId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_clcttaskdet");
        formShowParameter.setPageId("soehrr_clcttaskdet" + taskId + RequestContext.get().getGlobalSessionId());
        formShowParameter.setCaption(ResManager.loadKDString("采集任务详情-", "CollectTaskListPlugin_0", "sihc-soehrr-formplugin",new Object[0]) + dynamicObject.getString("name"));
        //给新增的页面并设置相关属性
        formShowParameter.setCustomParam("id", taskId);
        formShowParameter.setCustomParam("successsIdf", successIdf);
        formShowParameter.setCustomParam("parameteroptype", opType);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 防止手工催办重复点击时间过短
     * 已催办过的填报任务在缓存有效期内不允许再次催办
     */
    private Boolean checkUrgentTime(DynamicObject[] fillTasks) {
        // Two passes. The first pass looks for an existing mark on any task; one hit shows the
        // tip, refreshes the grandparent view and returns true without marking the other tasks.
        // Only when no task is marked does the second pass mark them all for URGING_TIMEOUT
        // seconds.
        for (DynamicObject fillTask : fillTasks) {
            String cacheFillTaskId = (String) urgingCache.get(URGING_CACHE_KEY + fillTask.getLong("id"));
            if (HRStringUtils.isNotEmpty(cacheFillTaskId)) {
                // 刷新视图并提示错误
                this.getView().showTipNotification(ResManager.loadKDString("操作太频繁，请五分钟后再试。", "MsgSendPlugin_13", "sihc-soehrr-formplugin",new Object[0]));
                // The grandparent view is used here without the null checks that afterDoOperation
                // makes.
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
                return true;
            }
        }
        // 均未查询到缓存，填入缓存 失效时长 5分钟
        for (DynamicObject fillTask : fillTasks) {
            urgingCache.put(URGING_CACHE_KEY + fillTask.getLong("id"), "1", URGING_TIMEOUT);
        }
        return false;
    }

    private Map<DynamicObject, List<DynamicObject>> getFillTaskInfo(Map<Long, DynamicObject> fillTasks) {
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The map's keys are the fill task objects passed in, and its values are the employee
        // objects in the matching row's notifier collection. Only rows whose filltaskid survived
        // the status filter take part.
        return  dynamicObjectCollection.stream().filter(dynamicObject -> fillTasks.containsKey(dynamicObject.getLong("filltaskid"))).collect(Collectors.toMap(dynamicObject -> fillTasks.get(dynamicObject.getLong("filltaskid")), dynamicObject -> dynamicObject.getDynamicObjectCollection("msgnotifier").stream().map((notifier -> notifier.getDynamicObject("fbasedataid"))).collect(Collectors.toList())));
    }

    private DynamicObject[] getDynamicObjects(List<Long> fillTaskIds, String opType) {
        // Filters by status per action: timed_publish has no filter, publish keeps A, urgent keeps
        // A or C, and repulse keeps B. Any other action, including enable, returns null, which
        // afterDoOperation treats the same as an empty result.
        DynamicObject[] FillTaskDynObj = null;
        List<String> taskstatus = new ArrayList<>(8);
        if ("timed_publish".equals(opType)){
            FillTaskDynObj = fillTaskQueryService.queryFillTasks(fillTaskIds.toArray());
        }
        if("publish".equals(opType)){
            taskstatus.add("A");
            FillTaskDynObj = fillTaskQueryService.queryCertificateById(fillTaskIds,taskstatus);
        }
        if ("urgent".equals(opType)) {
            taskstatus.add("A");
            taskstatus.add("C");
            FillTaskDynObj = fillTaskQueryService.queryCertificateById(fillTaskIds,taskstatus);
        }
        if("repulse".equals(opType)){
            taskstatus.add("B");
            FillTaskDynObj = fillTaskQueryService.queryCertificateById(fillTaskIds,taskstatus);
        }
        return FillTaskDynObj;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String name = propertyChangedArgs.getProperty().getName();
        switch (name) {
            // Picking another template reloads the theme, the texts, the variable labels and the
            // channel flags through setMesModule.
            case "msgtemplate":
                setMesModule();
                break;
            case "email":
                boolean email = (boolean) getView().getModel().getDataEntity().getBoolean("email");
                // Email makes the email tab visible and the theme mandatory. Turning it off hides
                // the tab and lifts that requirement.
                FieldEdit control = (FieldEdit) getView().getControl("emailtheme");
                if (email) {
                    getView().setVisible(Boolean.TRUE, new String[]{"ematabpage"});
                    control.setMustInput(true);
                } else {
                    getView().setVisible(Boolean.FALSE, new String[]{"ematabpage"});
                    control.setMustInput(false);
                }
                break;
            case "sms":
                boolean sms = (boolean) getView().getModel().getDataEntity().getBoolean("sms");
                if (sms) {
                    getView().setVisible(Boolean.TRUE, new String[]{"smstabpage"});
                } else {
                    getView().setVisible(Boolean.FALSE, new String[]{"smstabpage"});
                }
                break;
            case "sys":
                boolean sys = (boolean) getView().getModel().getDataEntity().getBoolean("sys");
                if(sys){
                    getView().setVisible(Boolean.TRUE, new String[]{"systabpage"});
                } else {
                    getView().setVisible(Boolean.FALSE, new String[]{"systabpage"});
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // The preview slide is set up first. Then a publish dialog opened from the details page
        // announces success as soon as it binds.
        MsgTemplateFormService.setSlidePreviewForm(this.getView());
        publishSuccess();
    }

    //从采集任务详情发布时提示发布成功
    private void publishSuccess(){
        String opType = (String)this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        String customParam = (String)this.getView().getFormShowParameter().getCustomParam("page");
        if ("publish".equals(opType) || "timed_publish".equals(opType)) {
            if ("publishDetails".equals(customParam)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "MsgSendPlugin_15", "sihc-soehrr-formplugin",new Object[0]));
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // The use scene id is read up front because the variable-label branches below need it. It
        // is 0 when no template is selected.
        DynamicObject msgTempDynObj = getView().getModel().getDataEntity().getDynamicObject("msgtemplate");
        Long useSceneId = msgTempDynObj != null ? msgTempDynObj.getDynamicObject("usescene").getLong("id") : 0L;
        // Preview runs the email length check, then executePreOperation fills the shared cache,
        // and then the slide preview form is shown. An over-long email body stops it before the
        // cache is filled.
        if("previewlbl".equals(control.getKey()) || "vectorap".equals(control.getKey())){
            // 校验富文本
            RichTextEditor emailRichText = checkRichTextEditor();
            if(emailRichText == null){
                return;
            }
            executePreOperation(emailRichText);
            MsgTemplateFormService.showSlidePreviewForm(this.getView());
        }else if (control.getKey().startsWith("labelemail_")) {
            // A label key carries its variable's field name after the first underscore. For
            // example, "labelemail_year" splits to "year", and the first variable found for that
            // field and scene is inserted.
            String[] splitString = control.getKey().split("_");
            DynamicObject[] dynamicObjects = TEMP_MANAGE_QUERY_SERVICE.queryVariablesNameByField(splitString[1], useSceneId);
            setRichTextClickLabel(dynamicObjects[0].getString("name"));
        } else if (control.getKey().startsWith("labelsms_")) {
            String[] splitString = control.getKey().split("_");
            DynamicObject[] dynamicObjects = TEMP_MANAGE_QUERY_SERVICE.queryVariablesNameByField(splitString[1], useSceneId);
            // SMS and system bodies are plain text fields, so the variable is appended to the end
            // of the text rather than inserted through the client.
            setMultiTextClickLabel(dynamicObjects[0].getString("name"), "smstemplate");
        } else if (control.getKey().startsWith("labelsys_")) {
            String[] splitString = control.getKey().split("_");
            DynamicObject[] dynamicObjects = TEMP_MANAGE_QUERY_SERVICE.queryVariablesNameByField(splitString[1], useSceneId);
            setMultiTextClickLabel(dynamicObjects[0].getString("name"), "systemplate");
        }
    }


    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        // Every control key that starts with "label" is built here as a Vector with this plugin as
        // its click listener. That is how the variable labels generated by MsgTemplateFormService
        // reach the labelemail_, labelsms_ and labelsys_ branches of click.
        if (key.startsWith("label")) {
            // 创建自定义控件
            Vector vector = new Vector();
            vector.setKey(key);
            vector.setView(this.getView());
            // 注册自定义控件点击事件
            vector.addClickListener(this);
            //返回自定义控件，进行界面渲染
            args.setControl(vector);
        }
    }

    //设置 默认显示的消息模板
    private void setDefTemplate(String opType){
        // Picks the first template returned for the user's orgs and this action's mapping value,
        // or 0 when there is none. A null org result leaves msgtemplate untouched.
        List<Long> userOrgFilter = getUserOrgFilter();

        if (userOrgFilter == null) {
            return;
        }
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("soebs_msgtemplate", userOrgFilter, true);
        DynamicObject[] result = MSG_TEMPLATE_QUERY_SERVICE.queryMsgTemplate(qFilter, STATUS_NUMBER_MAPPING.get(opType));
        Long tempId = result.length > 0 ? result[0].getLong("id") : 0L;
        this.getView().getModel().setValue("msgtemplate", tempId);
    }

    private List<Long> getUserOrgFilter() {
        // Returns null only when the permission service gives no result. Callers treat null as "no
        // template filter can be built".
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        if (!Objects.isNull(result)) {
            return result.getHasPermOrgs();
        }
        return null;
    }

    /**
     * 页面模板-》页面视图
     */
    private void setMesModule() {
        // 获取消息模板
        DynamicObject msgTem = (DynamicObject) (this.getView().getModel().getDataEntity().getDynamicObject("msgtemplate"));
        // With a template that has a send channel, the theme, the stored email HTML, the SMS and
        // system texts and the variable labels are copied into the form. Without one, every
        // channel flag, text and label is cleared and the theme becomes optional.
        if (msgTem != null && msgTem.get("sendchannel") != null) {
            this.getView().getModel().setValue("emailtheme", msgTem.getString("emailtheme"));

            String emailText = MSG_TEMPLATE_QUERY_SERVICE.queryMsgTemplateStyle(msgTem.getLong("id"));
            RichTextEditor emailRichText =  this.getView().getControl("emailtemplate");
            emailRichText.setText(emailText);

            this.getView().getModel().setValue("smstemplate", msgTem.getString("smstemplate"));
            this.getView().getModel().setValue("systemplate", msgTem.getString("systemplate"));
            DynamicObject useSceneDyn = msgTem.getDynamicObject("usescene");
            MsgTemplateFormService.updateMsgTempVariablesLabel(this.getView(), useSceneDyn);

            String sendChannel = msgTem.getString("sendchannel");
            // The stored channel string ends with a comma, which is dropped before splitting. For
            // example, "0,2," becomes "0,2", then ["0", "2"], which turns on email and system and
            // leaves SMS off.
            String trimmedSendChannel = sendChannel.substring(0, sendChannel.length() - 1);
            List<String> channels = Arrays.asList(trimmedSendChannel.split(","));
            // Every tab and flag is reset first, so channels left over from the previous template
            // do not stay on.
            this.getView().setVisible(Boolean.FALSE, new String[]{"ematabpage", "smstabpage", "systabpage"});
            getView().getModel().setValue("email", Boolean.FALSE);
            getView().getModel().setValue("sms", Boolean.FALSE);
            getView().getModel().setValue("sys", Boolean.FALSE);
            if (channels.contains("0")) {
                getView().getModel().setValue("email", Boolean.TRUE);
                this.getView().setVisible(Boolean.TRUE, new String[]{"ematabpage"});
                FieldEdit control = (FieldEdit) getView().getControl("emailtheme");
                control.setMustInput(true);
            }
            if (channels.contains("1")) {
                getView().getModel().setValue("sms", Boolean.TRUE);
                this.getView().setVisible(Boolean.TRUE, new String[]{"smstabpage"});
            }
            if (channels.contains("2")) {
                getView().getModel().setValue("sys", Boolean.TRUE);
                this.getView().setVisible(Boolean.TRUE, new String[]{"systabpage"});
            }
        } else {
            getView().getModel().setValue("email", Boolean.FALSE);
            getView().getModel().setValue("sms", Boolean.FALSE);
            getView().getModel().setValue("sys", Boolean.FALSE);
            this.getView().getModel().setValue("emailtheme", null);

            RichTextEditor emailRichText =  this.getView().getControl("emailtemplate");
            emailRichText.setText(null);

            this.getView().getModel().setValue("smstemplate", null);
            this.getView().getModel().setValue("systemplate", null);
            MsgTemplateFormService.clearMsgTempVariablesLabelData(this.getView());
            FieldEdit control = (FieldEdit) getView().getControl("emailtheme");
            control.setMustInput(false);
        }
    }

    private void setRichTextClickLabel(String variateName) {
        // The variable is wrapped in braces, so a variable named X is inserted as "{X}". It is
        // passed through the client-side insertText method of the emailtemplate control.
        String variableValue = "{" + variateName + "}";
        //根据KEY获取自定义控件代理对象
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod("emailtemplate", "insertText", new Object[]{variableValue});
    }

    private void setMultiTextClickLabel(String variateName, String multiTextEdit) {
        String variableValue = "{" + variateName + "}";
        String value = (String)getModel().getValue(multiTextEdit);
        getModel().setValue(multiTextEdit, value + variableValue);
    }

    private RichTextEditor checkRichTextEditor(){
        RichTextEditor emailRichText =  this.getView().getControl("emailtemplate");
        // Returns null to signal rejection when the email body is longer than 10000 characters.
        // Callers stop on null, and an empty body passes.
        if(ObjectUtils.isNotEmpty(emailRichText.getText()) && emailRichText.getText().length() > 10000){
            this.getView().showErrorNotification(ResManager.loadKDString("邮件模板内容不能超过10000个字符。", "MsgSendPlugin_14", "sihc-soehrr-formplugin",new Object[0]));
            return null;
        }
        return  emailRichText;
    }

    private boolean checkManRecord() {
        // Checks the limits in order: theme 30 characters, SMS 450, system 2000. It returns true
        // on the first field over its limit, whether or not that field's channel is chosen.
        Object emlTheme = getView().getModel().getDataEntity().get("emailtheme");
        Object smsTemplate = getView().getModel().getDataEntity().get("smstemplate");
        Object sysTemplate = getView().getModel().getDataEntity().get("systemplate");
        if (emlTheme !=null) {
            if (emlTheme.toString().length()> 30) {
                this.getView().showErrorNotification(ResManager.loadKDString("邮件主题不能超过30个字符。", "MsgSendPlugin_4", "sihc-soehrr-formplugin",new Object[0]));
                return true;
            }
        }

        if (smsTemplate !=null) {
            if (smsTemplate.toString().length()> 450) {
                this.getView().showErrorNotification(ResManager.loadKDString("短信模板内容不能超过450个字符。", "MsgSendPlugin_5", "sihc-soehrr-formplugin",new Object[0]));
                return true;
            }
        }

        if (sysTemplate !=null) {
            if (sysTemplate.toString().length()> 2000) {
                this.getView().showErrorNotification(ResManager.loadKDString("系统模板内容不能超过2000个字符。", "MsgSendPlugin_6", "sihc-soehrr-formplugin",new Object[0]));
                return true;
            }
        }
        return false;
    }


    /**
     * 发出消息队列 : 每个表体 每条单据体
     *
     * @param messageParser       内容读取
     * @param fillTaskMap  批量任务-> 填报任务
     * @param perSysIdMap 站内信-> 收件人person  ：用户
     * @param perContact  发送短信 -> 收件人 person：通讯地址
     * @param messageContentDOList 消息体
     * @param template 模板
     * @param mesChannel 通道
     * @param collectTask 采集任务
     */
    private void setSendMessageListInfo(ITempManageParser messageParser, Map<DynamicObject, List<DynamicObject>> fillTaskMap, Map<Long, Long> perSysIdMap, Map<Long, List<Map<String, Object>>> perContact, List<MessageContentDO> messageContentDOList, String template, MessageChannels mesChannel, DynamicObject collectTask) {
        // Builds one message per fill task and notifier for a single channel and appends it to the
        // shared list. The channel's template is parsed with that notifier's name and the collect
        // task's values. Phone and email come from the person's first contact record and stay null
        // when no contact was found.
        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : fillTaskMap.entrySet()) {
            for (DynamicObject employee : entry.getValue()) {
                // 前缀
                Object perName = employee.get("person.name");
                Map<String, Object> customParams = getPreviewNeedMap(perName, entry.getKey(), collectTask);
                // This is rebuilt from the same use scene on every pass, so each parse sees the
                // current variable names.
                LABEL_VARIABLE_MAP = constructLabelVariablesMap(getModel().getDataEntity().getLong("msgtemplate.usescene.id"));
                String content = messageParser.parseMessage(template, customParams, LABEL_VARIABLE_MAP, null);
                Object phone = perContact.get(employee.getLong("person.id"))!=null? perContact.get(employee.getLong("person.id")).get(0).get("phone"): null;
                Object busEmail = perContact.get(employee.getLong("person.id"))!=null?perContact.get(employee.getLong("person.id")).get(0).get("busemail"):null;
                // Email and SMS calls pass no user map and get 0 here. A system message for a
                // person without a mapped user gets null.
                Long sysId = perSysIdMap != null ? perSysIdMap.get(employee.getLong("person.id")) : Long.valueOf(0L);
                // 根据 消息 开关，确认 消息 标题，系统模板需要额外增加标题
                String opType = (String) this.getView().getFormShowParameter().getCustomParam("parameteroptype");
                // The system title is the notifier's name, a localized joining word and the
                // action's title from the enum.
                String systemTitle = perName +ResManager.loadKDString("的", "MsgSendPlugin_21", "sihc-soehrr-formplugin", new Object[0]) + MsgSendNameEnum.valueByKey(opType).getTitle();
                MessageContentDO messageContentDO = new MessageContentDO();
                messageContentDO.setBoType("soehrr_filltask");
                // Holds exactly one fill task id. The timed-publish grouping in afterDoOperation
                // relies on it by reading get(0).
                messageContentDO.setBusObjId(Collections.singletonList(entry.getKey().getLong("id")));
                messageContentDO.setMessageChannel(mesChannel);
                messageContentDO.setEmailTitle(this.getView().getModel().getDataEntity().getString("emailtheme"));
                messageContentDO.setMessageContent(content);
                messageContentDO.setReceiverEmail(busEmail != null ? busEmail.toString() : null);
                messageContentDO.setReceiverPhone(phone != null ? phone.toString() : null);
                messageContentDO.setSystemId(sysId);
                messageContentDO.setSystemTitle(systemTitle);
                DynamicObject msgTem = (DynamicObject) (this.getView().getModel().getDataEntity().getDynamicObject("msgtemplate"));
                // The template number is added to customParams only after parsing, so it travels
                // with the message but is never substituted into the text.
                customParams.put("templatenumber",msgTem.getString("number"));
                messageContentDO.setCustomParams(customParams);
                messageContentDOList.add(messageContentDO);
            }
        }
    }

    private Map<String, Object> getPreviewNeedMap(Object perName,DynamicObject fulltask,DynamicObject collectTask) {
        // These are the variable values the parsers substitute. The notifier name changes per
        // call, while the dispatching unit, task name, start and end dates, year and
        // classification come from the collect task given.
        Map<String, Object> customParams = new HashMap<>(16);
        // 是否要替换变量参数：1 ：替换, 0 页面预览模式
        customParams.put("replaceVar","1");
        customParams.put("emailtheme",getModel().getDataEntity().getString("emailtheme"));
        customParams.put("notifiername",perName);
        customParams.put("disunit",collectTask.getDynamicObject("disunit").getString("name"));
        customParams.put("colltaskname",collectTask.getString("name"));
        customParams.put("starttime", HRDateTimeUtils.formatDate(collectTask.getDate("starttime")));
        customParams.put("endtime",HRDateTimeUtils.formatDate(collectTask.getDate("endtime")));
        customParams.put("year",collectTask.getString("year"));
        customParams.put("reportclassify", collectTask.getDynamicObject("reportclassify").getString("name"));
        return customParams;
    }

    private Map<String, String> constructLabelVariablesMap(Long useSceneId) {
        // Maps each variable's field name to its display name for the given use scene. If two
        // variables share a field name, the later one wins.
        DynamicObject[] tempVariables = TEMP_MANAGE_QUERY_SERVICE.getTempVariables(useSceneId);
        Map<String, String> map = new HashMap<>(tempVariables.length);
        for (DynamicObject tempVariable : tempVariables) {
            map.put(tempVariable.getString("fieldname"), tempVariable.getString("name"));
        }
        return map;
    }

    /**
     * 预览模板操作
     * 默认取第一条的填报任务，得到采集任务，取第一个通知人作为预览前缀；启用时分录没有填报任务，取周期采集任务
     */
    private void executePreOperation(RichTextEditor emailRichText) {
        // Preview uses the first grid row. For enable, that row has no filltaskid, so the cycle
        // task supplies the variables instead and the fill task is not needed by
        // getPreviewNeedMap.
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject fillTask = fillTaskQueryService.queryFillTask(((DynamicObject) dynamicObjectCollection.get(0)).getLong("filltaskid"));
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        DynamicObject collectTask = "enable".equals(showParameter.getCustomParam("parameteroptype"))
                ? cycleCollectTaskQueryService.getAllPropertyTaskById((Long) showParameter.getCustomParam("id"))
                : collectTaskQueryService.getCollectAllPropertyTaskById(fillTask.getLong("solution"));
        // 获取前缀
        String perName = "";
        // The first non-null notifier in any row names the preview. With no notifier, the name
        // stays an empty string.
        List<DynamicObject> msgnotifier = dynamicObjectCollection.stream().flatMap((dynamicObject -> dynamicObject.getDynamicObjectCollection("msgnotifier").stream())).filter((dynamicObject -> dynamicObject.getDynamicObject("fbasedataid")!=null)).map((dynamicObject -> dynamicObject.getDynamicObject("fbasedataid"))).collect(Collectors.toList());
        if (msgnotifier.size() >0) {
            perName = msgnotifier.get(0).getString("person.name");
        }
        Map<String, Object> customParams = getPreviewNeedMap(perName,fillTask,collectTask);
        LABEL_VARIABLE_MAP = constructLabelVariablesMap(getModel().getDataEntity().getLong("msgtemplate.usescene.id"));
        // The preview form reads the parsed texts, the channel string and the current tab from
        // this shared app cache, under the keys written below.
        IAppCache iAppCache = AppCache.get("cache_soebs_msgtemplate");
        // 富文本
        String emailTemplate = emailRichText.getText();
        String smsTemplate = getModel().getDataEntity().getString("smstemplate");
        String sysTemplate = getModel().getDataEntity().getString("systemplate");
        customParams.put("emailtheme",getModel().getDataEntity().getString("emailtheme"));
        customParams.put("replaceVar","1");
        ITempManageParser emailMessageParser = new EmailMessageImpl();
        ITempManageParser otherMessageParser = new OtherMessageImpl();
        String emailContent = emailMessageParser.parseMessage(emailTemplate, customParams, LABEL_VARIABLE_MAP, null);
        String smsContent = otherMessageParser.parseMessage(smsTemplate, customParams, LABEL_VARIABLE_MAP, null);
        String sysContent = otherMessageParser.parseMessage(sysTemplate, customParams, LABEL_VARIABLE_MAP, null);
        iAppCache.put("emailtemplate", emailContent);
        iAppCache.put("smstemplate", smsContent);
        iAppCache.put("systemplate", sysContent);
        // 发送方式
        StringBuilder builder = new StringBuilder();
        boolean email = (boolean) getView().getModel().getDataEntity().getBoolean("email");
        if (email) {
            getView().setVisible(Boolean.TRUE, new String[]{"ematabpage"});
            builder.append('0');
            builder.append(',');
        }
        boolean sms = (boolean) getView().getModel().getDataEntity().getBoolean("sms");
        if (sms) {
            builder.append('1');
            builder.append(',');

        }
        boolean sys = (boolean) getView().getModel().getDataEntity().getBoolean("sys");
        if (sys) {
            builder.append('2');
            builder.append(',');
        }
        iAppCache.put("msgtemplate", builder);
        String currentTab = ((Tab) getView().getControl("tabap")).getCurrentTab();
        iAppCache.put("pagenumber",currentTab);
    }

    private Map<Long, List<Map<String, Object>>> getPerContactInfoMap() {
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Collects every notifier's person id as a string, with null where an employee has no
        // person, and queries contact info for all of them in one external call.
        List<DynamicObject> notifiers = dynamicObjectCollection.stream().flatMap((dynamicObject -> dynamicObject.getDynamicObjectCollection("msgnotifier").stream())).map((dynamicObject -> dynamicObject.getDynamicObject("fbasedataid"))).collect(Collectors.toList());
        List<String> perIdList = notifiers.stream().map((employee -> (employee.get("person.id") != null ? employee.getString("person.id") : null))).collect(Collectors.toList());
        perIdList.remove("null");

        Map<String, Object> param = new HashMap<>(3);
        param.put("searchType",Lists.newArrayList("003"));
        param.put("identifyIdType", "PERID");
        param.put("identifyId",perIdList);

        Map<String, Map<String, Object>> employeeInfo = HrmpExternalService.queryEmployeeInfo(param);
        // Only the "hrpi_percontact" part of each person's result is kept, keyed by person id as a
        // Long.
        Map<Long, List<Map<String, Object>>> perContact = this.getTargetResult(employeeInfo, "hrpi_percontact");
        return perContact;
    }

    private Map<Long, Long> getPerSysIdMap(Set<Long> personIdSet) {
        // Null in gives null out. Otherwise each person is mapped to the "user" id under data,
        // then person id. Persons missing from that result are left out, so they get null later.
        if (personIdSet!=null) {
            Map<Long, Long> perSysMap = new HashMap<>(personIdSet.size());
            List<Long> pIds = new ArrayList<>(personIdSet);
            Map<String, List<Long>> idMaps = new HashMap<>(16);
            idMaps.put("person", pIds);
            Map<String, Map<Long, Map<String, Long>>> userMap = HrmpExternalService.getUserIdByPersonInfo(idMaps);
            Map<Long, Map<String, Long>> userInfoMap = userMap.get("data");
            for (Long pId : pIds) {
                if (userInfoMap != null) {
                    Map<String, Long> personInfoMap = userInfoMap.get(pId);
                    if (personInfoMap != null) {
                        Long userId = personInfoMap.get("user");
                        perSysMap.put(pId, userId);
                    }
                }
            }
            return perSysMap;
        }
        return null;
    }
    /**
     * 返回指定key对应的值
     */
    public Map<Long, List<Map<String, Object>>> getTargetResult(Map<String, Map<String, Object>> result, String targetName) {
        // key = personId, value = {key = targetName, value = 查询结果}
        if (CollectionUtils.isEmpty(result)) {
            return Maps.newHashMap();
        }

        // Empty input returns a new empty map. Each key is parsed as a Long, so a non-numeric key
        // throws NumberFormatException. Persons with a null entry or without the target are
        // skipped, and the target is turned into a list of maps by a round trip through JSON.
        Map<Long, List<Map<String, Object>>> targetResultMap = Maps.newHashMap();
        result.forEach((personIdStr, map) -> {
            if (null == map) {
                return;
            }

            Long personId = Long.parseLong(personIdStr);
            Object target = map.get(targetName);
            if (null == target) {
                return;
            }
            //根据返回结果类型，转换对应的实体类型
            List<Map<String, Object>> targetMapList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(target), ArrayList.class);
            targetResultMap.put(personId, targetMapList);
        });
        return targetResultMap;
    }
    /**
     * 构造填报单位,通知人，邮件，短信，系统配置
     */
    public MessageTemplateDO generateObject() {
        // Captures the dialog state for a cycle task. It records execution unit id to notifier ids
        // (the first row wins for a repeated unit), the three channel flags, the theme, the email,
        // SMS and system texts as typed with their variables unparsed, the use scene id and the
        // template number. afterDoOperation serializes the result into the cycle task.
        MessageTemplateDO messageTemplateDO = new MessageTemplateDO();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        DynamicObject msgTem = (DynamicObject) (this.getView().getModel().getDataEntity().getDynamicObject("msgtemplate"));
        String emailTitle = this.getView().getModel().getDataEntity().getString("emailtheme");
        Map<Long,List<Long>> recieverInfoMap = entryEntity.stream().collect(Collectors.toMap((dynamicObject)->dynamicObject.getLong("exeunit_id"), (dynamicObject)-> dynamicObject.getDynamicObjectCollection("msgnotifier").stream().map(notifier-> notifier.getLong("fbasedataid_id")).collect(Collectors.toList()),(k1,k2)->k1));
        messageTemplateDO.setRecieverInfo(recieverInfoMap);
        // 获取通知方式
        RichTextEditor emailRichText =  this.getView().getControl("emailtemplate");
        String emailTemplate = emailRichText.getText();
        String smsTemplate = getModel().getDataEntity().getString("smstemplate");
        String sysTemplate = getModel().getDataEntity().getString("systemplate");
        boolean email = (boolean) getView().getModel().getDataEntity().getBoolean("email");
        boolean sms = (boolean) getView().getModel().getDataEntity().getBoolean("sms");
        boolean sys = (boolean) getView().getModel().getDataEntity().getBoolean("sys");
        messageTemplateDO.setEMAIL(email);
        messageTemplateDO.setSMS(sms);
        messageTemplateDO.setSYS(sys);
        messageTemplateDO.setEmailTitle(emailTitle);
        messageTemplateDO.setEmailContent(emailTemplate);
        messageTemplateDO.setSmsContent(smsTemplate);
        messageTemplateDO.setSystemContent(sysTemplate);
        messageTemplateDO.setUsesceneId(getModel().getDataEntity().getLong("msgtemplate.usescene.id"));
        messageTemplateDO.setTempNumber(msgTem.getString("number"));
        return messageTemplateDO;
    }

}
