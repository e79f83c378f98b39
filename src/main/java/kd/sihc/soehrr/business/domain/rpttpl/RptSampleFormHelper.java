/*
 * Static helpers for the template page's two-tab flow and its embedded sample page. The sample
 * page is opened once, and its page id is kept in the template's page cache; getSampleView follows
 * that id, and most of the other helpers use it. The next step is a round trip: changeTab asks the
 * sample page for its json, RptSampleCallBackHandler caches the json on the template and either
 * asks for confirmation or invokes nextstep with has_no_formulas "0". changeTab then makes the
 * template receive the sample. Other helpers validate the number, draw the legend, lock pages and
 * cache variables.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.SampleToolbarGroupsCommand;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;

/**
 * 表样页面帮助类。模板页有两页：firstpage 基本信息和嵌入的表样页（soehrr_rptsample），secondpage 报表设置
 */
public class RptSampleFormHelper {

    /** 中文及以下特殊字符：+-*\:?/[]<>=! */
    private static final Pattern INVALID_NUMBER = Pattern.compile("[\\u4e00-\\u9fa5+\\-*\\\\:?/\\[\\]<>=!]");

    /** 表样页的页面标识，缓存在模板页 */
    private static final String SAMPLE_PAGE_CACHE = "sample_pageid";

    /** 表样页缓存：表样使用的变量编码 */
    public static final String VARS_CACHE = "rpttpl_vars";

    /**
     * These header fields are switched on and off together by lockOrUnLockPage; collecttype is
     * handled apart from them because it also depends on the report type.
     */
    private static final String[] HEAD_FIELDS = {"number", "name", "reportclassify", "rpttype"};

    /**
     * 校验编码：编码字段用于生成工作表名称和跨表计算，不可包含中文及特殊字符
     *
     * @return true 编码不合法（已提示）
     */
    public static boolean validateNumber(String number, IFormView view) {
        // find() rejects a number containing any forbidden character anywhere, e.g. "A-01" fails
        // on "-" while "RPT_01" passes. An empty number returns false without a tip.
        if (HRStringUtils.isEmpty(number) || !INVALID_NUMBER.matcher(number).find()) {
            return false;
        }
        view.showTipNotification(ResManager.loadKDString(
                "编码字段用于生成工作表名称和跨表计算，不可包含中文及以下特殊字符：+-*\\:?/[]<>=!",
                "RptSampleFormHelper_0", "sihc-soehrr-business"));
        return true;
    }

    /**
     * 填报任务的区域图例；页面缓存 legend 记下已加载
     */
    public static void loadLegend4FillTask(IFormView view) {
        loadLegend(view);
        // The legend flag is written after the legend has been sent, so it only records loads that
        // have already happened.
        view.getPageCache().put("legend", "1");
    }

    /**
     * 区域图例：各区域类型的名称和底色
     */
    public static void loadLegend(IFormView view) {
        // Sends one {name, color} map per area type, in enum order, to the legendap control's
        // setLegend method.
        view.getService(IClientViewProxy.class).invokeControlMethod("legendap", "setLegend",
            Arrays.stream(AreaSettingEnum.values()).map(a -> MapInitHelper.ofMap("name", a.getName(), "color", a.getColor()))
                .collect(Collectors.toList()));
    }

    /**
     * 到达模板页的一页：记下当前页，切换页签和上一步/下一步按钮；第一页有编码时打开表样页（已打开则不再打开）
     */
    public static void arriveActiveTab(String tab, SpreadModelParam param) {
        IFormView view = param.getView();
        // Records which tab is current under cache_tab_name.
        view.getPageCache().put("cache_tab_name", tab);
        view.<Tab>getControl("tabap").activateTab(tab);
        boolean first = "firstpage".equals(tab);
        // Only "next" shows on the first page and only "previous" on the second.
        view.setVisible(first, "nextstep");
        view.setVisible(!first, "prevstep");
        String number = (String) view.getModel().getValue("number");
        // The sample page opens only on the first page, only when a number exists and only when
        // none is open yet, so repeated calls reuse it. Its page id is cached after showForm so
        // that getSampleView can find it.
        if (first && HRStringUtils.isNotEmpty(number) && getSampleView(view) == null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("soehrr_rptsample");
            parameter.setCustomParam("number", number);
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("sampleflex");
            view.showForm(parameter);
            view.getPageCache().put(SAMPLE_PAGE_CACHE, parameter.getPageId());
        }
    }

    /**
     * 模板页中打开的表样页，没有时为 null
     */
    public static IFormView getSampleView(IFormView rptTplView) {
        String pageId = rptTplView.getPageCache().get(SAMPLE_PAGE_CACHE);
        return pageId == null ? null : rptTplView.getView(pageId);
    }

    /**
     * 解锁表样：模板不再锁定表样，表样页执行修改表样
     */
    public static void unLockSampleByRpt(IFormView view) {
        // The template's lock flag is cleared before the sample page runs rpt_modify.
        view.getModel().setValue("islocksample", Boolean.FALSE);
        IFormView sampleView = getSampleView(view);
        if (sampleView != null) {
            sampleView.invokeOperation("rpt_modify");
        }
    }

    /**
     * 提交后锁定页面，撤销提交、反审核、修改后解锁：表头字段、报表页和表样页（表样已锁定时不解锁）
     */
    public static void lockOrUnLockPage(SpreadModelParam param, boolean lock, String opKey) {
        IFormView view = param.getView();
        view.setEnable(!lock, HEAD_FIELDS);
        boolean statistics = RptTypeEnum.STATISTICS.getType().equals(view.getModel().getValue("rpttype"));
        // collecttype is editable only when the page is unlocked and the report type is
        // statistics.
        view.setEnable(!lock && statistics, "collecttype");
        // Only the report sheet, which is named after the template number, is locked or unlocked.
        List<String> sheets = Collections.singletonList((String) view.getModel().getValue("number"));
        if (lock) {
            SpreadClientInvoker.invokeLockSheetMethod(param.getProxy(), param.getSpreadKey(), sheets);
        } else {
            SpreadClientInvoker.invokeUnLockSheetMethod(param.getProxy(), param.getSpreadKey(), sheets);
        }
        SpreadClientInvoker.invokeLockAllToolbarItems(param.getProxy(), param.getSpreadKey(), lock);
        IFormView sampleView = getSampleView(view);
        if (sampleView == null) {
            return;
        }
        if (lock) {
            // Locking also locks the sample page. Unlocking leaves the sample sheet ("Sheet1")
            // locked while the template marks the sample as locked, and unlocking goes through the
            // sample page's own client proxy.
            sampleView.invokeOperation("locksheet");
        } else if (!Boolean.TRUE.equals(view.getModel().getValue("islocksample"))) {
            IClientViewProxy proxy = sampleView.getService(IClientViewProxy.class);
            SpreadClientInvoker.invokeUnLockSheetMethod(proxy, param.getSpreadKey(), Collections.singletonList("Sheet1"));
            SpreadClientInvoker.invokeLockAllToolbarItems(proxy, param.getSpreadKey(), false);
        }
    }

    /**
     * 上一步回到第一页。下一步：表样已锁定时直接到第二页；否则向表样页取表样（无公式时表样页询问 has_no_formulas），
     * 确认后（has_no_formulas 为 "0"）由模板接收表样并进入第二页
     */
    public static void changeTab(String opKey, SpreadModelParam param, OperateOption option) {
        IFormView view = param.getView();
        // The branches are checked in order: previous step, sample already locked, no-formula
        // question settled, otherwise ask the sample page.
        if ("prevstep".equals(opKey)) {
            arriveActiveTab("firstpage", param);
        } else if (Boolean.TRUE.equals(view.getModel().getValue("islocksample"))) {
            arriveActiveTab("secondpage", param);
        } else if ("0".equals(option.getVariableValue("has_no_formulas", "1"))) {
            OperateOption receive = OperateOption.create();
            receive.setVariableValue(CallBackEnum.ONLY_SAVE_SAMPLE.getM(), "0");
            view.invokeOperation("receivesamplejson", receive);
        } else {
            IFormView sampleView = getSampleView(view);
            if (sampleView != null) {
                // Asks the sample page for its spread json; the result comes back later as a
                // sample-page callback. Without an open sample page nothing happens.
                sampleView.invokeOperation(CallBackEnum.GET_SAMPLE_SPREADJSON.getM());
            }
        }
    }

    /**
     * 表样页工具条：样式、合并、行列、变量，统计表另有公式
     */
    public static SampleToolbarGroupsCommand genSampleToolParam(DynamicObject rptTpl) {
        // The list is mutable so the formula group can be appended; a statistics template gets
        // style, merge, rowcol, var, formula.
        List<String> groups = new ArrayList<>(Arrays.asList("style", "merge", "rowcol", "var"));
        if (RptTypeEnum.STATISTICS.getType().equals(rptTpl.getString("rpttype"))) {
            groups.add("formula");
        }
        return new SampleToolbarGroupsCommand(groups);
    }

    /**
     * 表样使用的变量（版本分录的 soehrr_rpttplvar）缓存到表样页并发给前端；首次加载时替换，否则并入已缓存的
     */
    public static void loadVarsByRptTpl(SpreadModelParam param, DynamicObject rptTpl, long entryId, boolean firstLoad) {
        // The LinkedHashSet keeps first-seen order and drops duplicates: cached ["a","b"] plus
        // stored "b","c" gives ["a","b","c"]. A first load ignores the cache.
        Set<String> vars = new LinkedHashSet<>();
        String cached = param.getView().getPageCache().get(VARS_CACHE);
        if (!firstLoad && cached != null) {
            vars.addAll(JSON.parseArray(cached, String.class));
        }
        for (DynamicObject row : RptTplVarService.getInstance().loadDynamicObjectArray(
            new QFilter("repentryid", "=", entryId))) {
            vars.add(row.getString("varnumber"));
        }
        cacheVars(param.getView(), param.getSpreadKey(), vars);
    }

    /**
     * 表样使用的变量写入页面缓存并发给前端（有变量时）
     */
    public static void cacheVars(IFormView view, String spreadKey, Set<String> vars) {
        // The cache is written even when empty, which replaces earlier variables; the client is
        // called only when there are some.
        view.getPageCache().put(VARS_CACHE, JSON.toJSONString(vars));
        if (!vars.isEmpty()) {
            view.getService(IClientViewProxy.class).invokeControlMethod(spreadKey, "setRunVars", vars);
        }
    }
}
