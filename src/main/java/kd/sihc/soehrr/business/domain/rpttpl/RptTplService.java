/*
 * Manages report template records and their version entries, where the entry flagged isnowedit is
 * the draft and the entry flagged isnewversion is the latest audited one. On audit,
 * updRelationData promotes the draft with newNowEditEntry and appends a new draft carrying the
 * same workbook and sample JSON. It then calls copyNewToEditVersion, which saves the template and
 * copies each per-entry setting from the audited entry onto the new draft. Deleting a template is
 * a two-step path: setCacheDtosDeleteByIds gathers the settings of every version, then
 * deleteRptTplDtos removes them through the same service list.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.command.SetActiveSheetCommand;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.cache.RptConfService;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;

/**
 * 报表模板（soehrr_rpttpl）。版本分录 entryentity：json_tag 报表页工作簿、samplejson_tag 表样（均为压缩 json），
 * isnowedit 正在编辑的版本（有且只有一行），isnewversion 最新审核的版本（审核后才有）。
 * 区域、校验规则和变量按版本分录（repentryid）保存
 */
public class RptTplService extends HRBaseServiceHelper {

    private static final RptTplService INSTANCE = new RptTplService();

    public RptTplService() {
        super("soehrr_rpttpl");
    }

    public static RptTplService getInstance() {
        return INSTANCE;
    }

    /**
     * 按编码查询模板；fields 为需要的字段（存储取出的是整行）。没有时 nullable 为 false 则返回空的新模板
     */
    public DynamicObject queryFieldByNumber(String number, boolean nullable, String[] fields) {
        DynamicObject rptTpl = HRStringUtils.isEmpty(number) ? null : loadDynamicObject(new QFilter("number", "=", number));
        // With nullable true a missing template returns null. With nullable false it returns an
        // unsaved empty object, so such callers never receive null.
        return rptTpl == null && !nullable ? generateEmptyDynamicObject() : rptTpl;
    }

    /**
     * 正在编辑的版本分录，没有时为 null
     */
    public DynamicObject getNowEditEntry(DynamicObject rptTpl) {
        if (rptTpl == null) {
            return null;
        }
        // If several entries carry isnowedit, the first in entry order is returned.
        return rptTpl.getDynamicObjectCollection("entryentity").stream().filter(e -> e.getBoolean("isnowedit"))
            .findFirst().orElse(null);
    }

    /**
     * 正在编辑的版本分录 id，没有时为 0
     */
    public long getCurrentEntryId(DynamicObject rptTpl) {
        DynamicObject entry = getNowEditEntry(rptTpl);
        // An id of 0 means there is no draft, and copyNewToEditVersion uses this value to skip
        // copying.
        return entry == null ? 0L : entry.getLong("id");
    }

    /**
     * 最新审核的版本分录，没有时为 null
     */
    public DynamicObject getNewVersionEntry(DynamicObject rptTpl) {
        if (rptTpl == null) {
            return null;
        }
        return rptTpl.getDynamicObjectCollection("entryentity").stream().filter(e -> e.getBoolean("isnewversion"))
            .findFirst().orElse(null);
    }

    /**
     * 当前（正在编辑的）版本分录，没有时为 null
     */
    public DynamicObject getCurrentEntry(DynamicObject rptTpl) {
        return getNowEditEntry(rptTpl);
    }

    /**
     * Returns 0 when the number is empty, the template does not exist or it has no draft entry.
     */
    public long getNowEditEntryId(String number) {
        return getCurrentEntryId(queryFieldByNumber(number, true, new String[] {"entryentity"}));
    }

    /**
     * 单据保存后发给报表页的命令：选中模板工作表，重绘各区域的底色
     */
    public List<SpreadCommand> afterSaveBillCommands(SheetManager sheet) {
        List<SpreadCommand> commands = new ArrayList<>();
        if (sheet == null) {
            return commands;
        }
        // The sheet is selected first so that the style commands that follow apply to the template
        // sheet.
        commands.add(new SetActiveSheetCommand(sheet.getInvoker().getSheetName()));
        for (AreaSettingDto area : RepCacheService.ins().getAreas(sheet.getInvoker())) {
            // Areas without a setting get no style command.
            if (area.getAreaSetting() != null) {
                commands.add(RptTplFormHelper.areaStyleCommand(area.getAreaPoint(), area.getAreaSetting()));
            }
        }
        return commands;
    }

    /**
     * 审核（auditStatus 为 "1"）后：正在编辑的版本成为最新版本，另建编辑版本并复制其设置
     */
    public void updRelationData(SpreadModelParam param, DynamicObject rptTpl, String auditStatus) {
        // Any other status, including null, leaves the template and its settings untouched.
        if (!"1".equals(auditStatus)) {
            return;
        }
        // Promotion must happen before copyNewToEditVersion, because the copy looks up entries by
        // the isnewversion and isnowedit flags that are set here.
        newNowEditEntry(rptTpl);
        copyNewToEditVersion(new DynamicObject[] {rptTpl});
        param.getView().updateView("entryentity");
    }

    /**
     * 模板的全部设置（各版本的区域、自动取数区域、校验规则、变量），删除模板前取出
     */
    public List<ReportCacheDto> setCacheDtosDeleteByIds(Object[] pks) {
        // Collects entry ids across all versions of every template in pks. When no entries exist,
        // the setting services are not queried and the list stays empty.
        List<Long> entryIds = Arrays.stream(loadDynamicObjectArray(new QFilter("id", "in", pks)))
            .flatMap(t -> t.getDynamicObjectCollection("entryentity").stream()).map(e -> e.getLong("id"))
            .collect(Collectors.toList());
        List<ReportCacheDto> dtos = new ArrayList<>();
        if (!entryIds.isEmpty()) {
            for (RptConfService service : confServices()) {
                dtos.addAll(service.queryRptTplConfByEntryIds(entryIds));
            }
        }
        return dtos;
    }

    /**
     * 删除这些设置
     */
    public void deleteRptTplDtos(List<ReportCacheDto> dtos) {
        RptConfService.deleteAll(confServices(), dtos);
    }

    public DynamicObject[] queryNowEntryEntityByIds(String selectFields, List<Long> ids) {
        return loadDynamicObjectArray(new QFilter("id", "in", ids));
    }

    /**
     * 正在编辑的版本成为最新版本，并新增一行内容相同的编辑版本（未保存）
     */
    public void newNowEditEntry(DynamicObject rptTpl) {
        DynamicObject edit = getNowEditEntry(rptTpl);
        if (edit == null) {
            return;
        }
        DynamicObjectCollection entries = rptTpl.getDynamicObjectCollection("entryentity");
        // Only the former draft stays flagged isnewversion, and the flag is cleared on every other
        // entry, so a single latest version remains.
        entries.forEach(e -> e.set("isnewversion", e == edit));
        edit.set("isnowedit", false);
        DynamicObject copy = entries.addNew();
        // The new row is already counted by size. For example, with two existing entries the copy
        // gets seq 3.
        copy.set("seq", entries.size());
        copy.set("json_tag", edit.get("json_tag"));
        copy.set("samplejson_tag", edit.get("samplejson_tag"));
        copy.set("isnewversion", false);
        copy.set("isnowedit", true);
    }

    /**
     * 保存模板，并把最新版本的设置复制到编辑版本
     */
    public void copyNewToEditVersion(DynamicObject[] rptTpls) {
        // The save runs first so the new draft row is stored before settings are copied onto its
        // id.
        save(rptTpls);
        for (DynamicObject rptTpl : rptTpls) {
            DynamicObject newVersion = rptTpl.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> e.getBoolean("isnewversion")).findFirst().orElse(null);
            long editId = getCurrentEntryId(rptTpl);
            // Templates lacking either a latest version or a draft are saved but get no settings
            // copied.
            if (newVersion != null && editId != 0L) {
                for (RptConfService service : confServices()) {
                    service.copyToEntry(newVersion.getLong("id"), editId);
                }
            }
        }
    }

    private static List<RptConfService> confServices() {
        // A new list is built on each call, so appending the variable service does not change the
        // list that RepCacheService returns.
        List<RptConfService> services = new ArrayList<>(RepCacheService.rptConfServices());
        services.add(RptTplVarService.getInstance());
        return services;
    }
}
