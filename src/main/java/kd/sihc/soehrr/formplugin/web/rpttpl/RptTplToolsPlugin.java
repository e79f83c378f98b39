/*
 * A form plugin that gives maintenance tools for report templates, run from beforeDoOperation by
 * operate key: renumbering templates, refreshing style parents, showing or uncompressing spread
 * JSON, and exporting templates as an insert script. The spread JSON of each version entry sits
 * gzip-compressed in json_tag and samplejson_tag. The editing tools uncompress it, change it as
 * fastjson objects, compress it again, set it back on the entry and save through RptTplService.
 * Export walks entity metadata to build insert scripts per table through genData, then puts the
 * entry's stored JSON strings into the generated entry-table inserts. The static handler map,
 * keyed by entity name, adds each related configuration entity to the export.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.HrrQfilterUtils;
import kd.sihc.soehrr.business.application.report.FillTaskApplicationService;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAutoAreaService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;

public class RptTplToolsPlugin extends AbstractFormPlugin {
    private static final Log LOG = LogFactory.getLog(RptTplToolsPlugin.class);

    /**
     * Entity name to the service that returns that entity's configuration rows for a list of
     * template entry ids. exportRptTpl walks every pair, so each related entity is scripted after
     * its template. Being a hash map, it gives no fixed order between these entities.
     */
    private static Map<String, QueryInitCache> QUERY_CACHE_HANDLERS;

    static {
        QUERY_CACHE_HANDLERS = Maps.newHashMapWithExpectedSize(16);
        QUERY_CACHE_HANDLERS.put("soehrr_rpttplvar", RptTplVarService.getInstance());
        QUERY_CACHE_HANDLERS.put(RptTplAreaService.ins().getEntityName(), RptTplAreaService.ins());
        QUERY_CACHE_HANDLERS.put(RptTplAutoAreaService.ins().getEntityName(), RptTplAutoAreaService.ins());
        QUERY_CACHE_HANDLERS.put(RptTplValidatorService.getInstance().getEntityName(), RptTplValidatorService.getInstance());
    }

    /**
     * Runs the tool that matches the operate key before the operation goes on; any other key gets
     * only the base class handling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("refreshstyle".equals(operateKey)) {
            refreshStyle();
        } else if ("showjson".equals(operateKey)) {
            showSpreadJson();
        } else if ("exportrpttpl".equals(operateKey)) {
            exportRptTpl();
        } else if ("uncompress".equals(operateKey)) {
            uncompress();
        } else if ("setrefreshrpttplnum".equals(operateKey)) {
            setRefreshRptTplNum();
        }
    }


    /**
     * Renumbers templates from the entry rows, old number to new number; a repeated old number
     * keeps its last row. A row without a new number is left out, so that template and the
     * references to it stay as they are.
     */
    private void setRefreshRptTplNum() {
        DynamicObjectCollection numberMappings = (DynamicObjectCollection) getView().getModel().getEntryEntity("entryentity");
        Map<String, String> oldMapNew = Maps.newHashMapWithExpectedSize(numberMappings.size());
        for (DynamicObject numberMapping : numberMappings) {
            String oldNumber = numberMapping.getString("oldnumber");
            String newNumber = numberMapping.getString("newnumber");
            if (HRStringUtils.isNotEmpty(newNumber)) {
                oldMapNew.put(oldNumber, newNumber);
            }
        }
        LOG.info("RptTplToolsPlugin.setRefreshRptTplNum oldMapNew = {}", oldMapNew);

        // Only old numbers that have a new number reach the query, so each loaded template has a
        // mapping.
        String[] oldNumbers = oldMapNew.keySet().toArray(new String[0]);
        DynamicObject[] oldRptTpls = RptTplService.getInstance().loadDynamicObjectArray(new QFilter("number", "in", oldNumbers));
        for (DynamicObject oldRptTpl : oldRptTpls) {
            // Spread JSON and validators are rewritten while the template still carries its old
            // number, because reSetSpreadJson reads "number" to find the template's own sheet;
            // setting the new number first would break that lookup.
            reSetSpreadJson(oldRptTpl, oldMapNew);
            reSetVerRule(oldRptTpl, oldMapNew);

            String oldNumber = oldRptTpl.getString("number");
            String newNumber = oldMapNew.get(oldNumber);
            // With the filter above this branch only logs, and the template keeps its number.
            if (HRStringUtils.isEmpty(newNumber)) {
                LOG.warn("RptTplToolsPlugin.setRefreshRptTplNum oldNumber = {} has no newNumber", oldNumber);
                continue;
            }
            oldRptTpl.set("number", newNumber);
        }
        // Every loaded template is saved in one call. Their validators were already saved inside
        // each reSetVerRule call.
        RptTplService.getInstance().save(oldRptTpls);
        getView().showSuccessNotification("刷新重置报表模板编码成功。");
    }


    /**
     * Loads the validators of every version entry of one template and applies every old→new pair
     * as plain substring replacement to tarvalue and expression. For example, with T1→N1 an
     * expression "T1!C3" becomes "N1!C3". The validators are saved here, once per template.
     */
    private void reSetVerRule(DynamicObject oldRptTpl, Map<String, String> oldMapNew) {
        DynamicObjectCollection entryEntity = oldRptTpl.getDynamicObjectCollection("entryentity");
        List<Long> rptEntryIds = entryEntity.stream().map(entry -> entry.getLong("id")).collect(Collectors.toList());
        DynamicObject[] validators =
            RptTplValidatorService.getInstance().loadByRptEntryIds(rptEntryIds);
        for (Map.Entry<String, String> oldNewEntry : oldMapNew.entrySet()) {
            String oldNumber = oldNewEntry.getKey();
            String newNumber = oldNewEntry.getValue();
            for (DynamicObject validator : validators) {
                String tarValue = validator.getString("tarvalue");
                String expression = validator.getString("expression");
                if (tarValue.contains(oldNumber)) {
                    tarValue = tarValue.replace(oldNumber, newNumber);
                    validator.set("tarvalue", tarValue);
                }
                if (expression.contains(oldNumber)) {
                    expression = expression.replace(oldNumber, newNumber);
                    validator.set("expression", expression);
                }
            }
        }
        RptTplValidatorService.getInstance().save(validators);
    }


    /**
     * For every version entry, both the live and the sample spread JSON are uncompressed,
     * renumbered by replaceNumber, compressed and set back on the entry. They reach the database
     * only when the caller saves the template.
     */
    private void reSetSpreadJson(DynamicObject oldRptTpl, Map<String, String> oldMapNew) {
        // 解压spreadJson压缩字符串
        DynamicObjectCollection entryEntity = oldRptTpl.getDynamicObjectCollection("entryentity");
        for (DynamicObject verEntry : entryEntity) {
            // This is still the old number, because the caller sets the new one only after this
            // returns.
            String oldNumber = oldRptTpl.getString("number");
            String spreadJson = verEntry.getString("json_tag");
            String sampleSpreadJson = verEntry.getString("samplejson_tag");
            JSONObject spreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(spreadJson);
            JSONObject sampleSpreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(sampleSpreadJson);
            this.replaceNumber(spreadJsonObject, oldMapNew, oldNumber);
            verEntry.set("json_tag", GzipTools.compressJson(spreadJsonObject.toJSONString()));
            this.replaceNumber(sampleSpreadJsonObject, oldMapNew, oldNumber);
            verEntry.set("samplejson_tag", GzipTools.compressJson(sampleSpreadJsonObject.toJSONString()));
        }
    }

    /**
     * The template's own sheet is renamed first, then every other mapped number's sheet, skipping
     * the own number so it is not handled twice. For example, a template T1 with sheets T1 and T2
     * and the map {T1→N1, T2→N2} ends with sheets N1 and N2.
     */
    private void replaceNumber(JSONObject spreadJsonObject, Map<String, String> oldMapNew, String rptTplNumer) {
        JSONObject sheets = spreadJsonObject.getJSONObject("sheets");
        JSONArray nameStyles = spreadJsonObject.getJSONArray("namedStyles");

        String rptTplNumberNew = oldMapNew.get(rptTplNumer);
        this.doReplaceNumber(sheets, nameStyles, rptTplNumer, rptTplNumberNew, oldMapNew);

        for (Map.Entry<String, String> oldNewEntry : oldMapNew.entrySet()) {
            String oldNumber = oldNewEntry.getKey();
            String newNumber = oldNewEntry.getValue();
            if (HRStringUtils.equals(oldNumber, rptTplNumer)) {
                continue;
            }
            this.doReplaceNumber(sheets, nameStyles, oldNumber, newNumber, oldMapNew);
        }
    }

    /**
     * Works only when a sheet is keyed by oldNumber; otherwise it just logs. Named styles are a
     * top-level list shared by all sheets, so only those whose name starts with oldNumber are
     * renamed, and memo keeps old name → new name so cell references can follow.
     */
    private void doReplaceNumber(JSONObject sheets, JSONArray nameStyles, String oldNumber, String newNumber, Map<String, String> oldMapNew) {
        if (sheets.containsKey(oldNumber)) {
            JSONObject oldNode = sheets.getJSONObject(oldNumber);
            JSONObject data = oldNode.getJSONObject("data");
            JSONObject dataTable = data.getJSONObject("dataTable");

            Map<String, String> memo = Maps.newHashMapWithExpectedSize(16);
            for (Object nameStyle : nameStyles) {
                JSONObject tarStyle = (JSONObject) nameStyle;
                String styleName = tarStyle.getString("name");
                if (!styleName.startsWith(oldNumber)) {
                    continue;
                }
                // replaceAll treats oldNumber as a regular expression and replaces every match in
                // the name, not only the prefix: "T1_title" with T1→N1 becomes "N1_title".
                String newStyleName = styleName.replaceAll(oldNumber, newNumber);
                tarStyle.put("name", newStyleName);
                memo.put(styleName, newStyleName);
            }

            // The dataTable maps row index to an object of column index → cell object. Each value
            // is cast to JSONObject.
            for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                JSONObject rowJsonObject = (JSONObject) rowEntry.getValue();
                rowJsonObject.forEach((key, colVal) -> {
                    JSONObject colJsonObject = (JSONObject) colVal;
                    // A cell's style is either an inline object whose parentName points to a named
                    // style or the name of a named style itself. Both forms are remapped through
                    // memo.
                    if (colJsonObject.containsKey("style")) {
                        Object colStyleObj = colJsonObject.get("style");
                        if (colStyleObj instanceof JSONObject) {
                            JSONObject colStyle = (JSONObject) colStyleObj;
                            if (colStyle.containsKey("parentName")) {
                                String parentName = colStyle.getString("parentName");
                                if (memo.containsKey(parentName)) {
                                    colStyle.put("parentName", memo.get(parentName));
                                }
                            }
                        } else if (colStyleObj instanceof String) {
                            String styleStr = (String) colStyleObj;
                            if (memo.containsKey(styleStr)) {
                                colJsonObject.put("style", memo.get(styleStr));
                            }
                        }
                    }

                    // Formulas are rewritten in every cell, with or without a style. Every
                    // old→new pair is applied, not only this sheet's.
                    String formula = colJsonObject.getString("formula");
                    if (HRStringUtils.isNotEmpty(formula)) {
                        for (Map.Entry<String, String> entry : oldMapNew.entrySet()) {
                            String valNumber = entry.getValue();
                            String keyNumber = entry.getKey();
                            if (formula.contains(keyNumber)) {
                                formula = formula.replace(keyNumber, valNumber);
                            }
                        }
                        colJsonObject.put("formula", formula);
                    }
                });
            }

            // The node is moved under the new key and its own name field is set too, so key and
            // name agree.
            sheets.remove(oldNumber);
            oldNode.put("name", newNumber);
            sheets.put(newNumber, oldNode);
        } else {
            LOG.warn("RptTplToolsPlugin.replaceNumber has no oldNumber = {}", oldNumber);
        }
    }

    /**
     * 解压spreadJson压缩字符串
     */
    private void uncompress() {
        String compressSpreadJson = (String) this.getModel().getValue("compressspreadjson_tag");
        if (HRStringUtils.isEmpty(compressSpreadJson)) {
            this.getView().showTipNotification("请输入要解压的spreadJson压缩字符串。");
            return;
        }

        // Parsing with OrderedField keeps the stored field order in the pretty output, and
        // WriteMapNullValue keeps keys whose value is null visible.
        String uncompressJson = GzipTools.uncompressJson(compressSpreadJson);
        JSONObject spreadJsonObject = JSONObject.parseObject(uncompressJson, Feature.OrderedField);
        String pretty = JSON.toJSONString(spreadJsonObject,
            SerializerFeature.PrettyFormat,
            SerializerFeature.WriteMapNullValue,
            SerializerFeature.WriteDateUseDateFormat);

        this.getModel().setValue("spreadcontent2", pretty);
    }


    /**
     * 导出rptTpl模板数据
     */
    private void exportRptTpl() {
        String exportNumbers = (String) this.getModel().getValue("exportrpttplnums");
        if (HRStringUtils.isEmpty(exportNumbers)) {
            this.getView().showTipNotification("请输入要导出的报表模板编码。");
            return;
        }

        // Numbers are split on commas and not trimmed, so a space next to a comma stays part of
        // the number looked up.
        String[] numberSplits = exportNumbers.split(",");
        if (HRArrayUtils.isNotEmpty(numberSplits) && numberSplits.length > 100) {
            this.getView().showTipNotification("一次最多导出100条报表模板数据。");
            return;
        }

        StringBuilder kSqlText = new StringBuilder();
        // Each number is loaded on its own. A missing template shows a tip and is skipped, and the
        // script goes on with the rest.
        for (String number : numberSplits) {
            QFilter rptTplQfilter = new QFilter("number", "=", number);
            HRBaseServiceHelper rptTplHelper = new HRBaseServiceHelper("soehrr_rpttpl");
            DynamicObject rptTpl = rptTplHelper.loadDynamicObject(rptTplQfilter.toArray());
            if (HRObjectUtils.isEmpty(rptTpl)) {
                this.getView().showTipNotification(String.format("报表编码：%s的报表模板数据不存在", number));
                continue;
            }
            // The template's own rows come first. Each handler then adds its configuration rows,
            // limited to the template's current and new version entries.
            genData("soehrr_rpttpl", new DynamicObject[]{rptTpl}, kSqlText);
            List<Long> entryIds = this.getCurrentRptEntryId(rptTpl);
            for (Map.Entry<String, QueryInitCache> cacheEntry : QUERY_CACHE_HANDLERS.entrySet()) {
                QueryInitCache queryInitCache = cacheEntry.getValue();
                List<ReportCacheDto> cacheDtoList =
                    queryInitCache.queryRptTplConfByEntryIds(entryIds);
                if (HRCollUtil.isEmpty(cacheDtoList)) {
                    continue;
                }

                // The DTOs are turned back into dynamic objects so genData can read their ids and
                // script them like any other entity.
                List<DynamicObject> dynamicObjects = cacheDtoList.stream().map(ReportCacheDto::convertDynamicObject).collect(Collectors.toList());
                genData(cacheEntry.getKey(), dynamicObjects.toArray(new DynamicObject[0]), kSqlText);
            }
        }

        // The script for all requested numbers, appended in input order, is shown in the code
        // editor in one piece.
        CodeEdit codeSQLshow = this.getView().getControl("ksqltext");
        codeSQLshow.setText(kSqlText.toString());
    }

    /**
     * 获取Rpt模板当前版本entryId
     */
    private List<Long> getCurrentRptEntryId(DynamicObject rptTpl) {
        RptTplService rptTplService = RptTplService.getInstance();
        DynamicObject newVersionEntry = rptTplService.getNewVersionEntry(rptTpl);

        List<Long> entryIds = Lists.newArrayListWithExpectedSize(2);
        if (!HRObjectUtils.isEmpty(newVersionEntry)) {
            entryIds.add(newVersionEntry.getLong("id"));
        }

        DynamicObject currentEntry = rptTplService.getCurrentEntry(rptTpl);
        if (!HRObjectUtils.isEmpty(currentEntry)) {
            entryIds.add(currentEntry.getLong("id"));
        }

        return entryIds;
    }

    /**
     * 生成insert的sql语句
     */
    private List<Object> genData(String entityName, DynamicObject[] rptTpls, StringBuilder ksqltext) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        String fid = mainEntityType.getPrimaryKey().getAlias();

        // Id → object for writeSpreadJsonToSql. On a repeated id the later object wins.
        Map<Long, DynamicObject> idMapRpt = Arrays.stream(rptTpls)
            .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k, v) -> v));

        if (rptTpls.length == 0) {
            this.getView().showTipNotification("no output");
            return Lists.newArrayList();
        }

        List<Object> idList = Arrays.stream(rptTpls).map(dynamicObject -> dynamicObject.get("id"))
                .collect(Collectors.toList());
        // Long ids are written bare and others quoted, so ids 101 and 102 give "101,102", and a
        // string id abc gives "'abc'".
        String idListStr = idList.stream().map(obj -> obj instanceof Long ? obj.toString()
                : String.format(Locale.ROOT, "'%s'", obj)).collect(Collectors.joining(","));

        Collection<EntityType> entityTypes = mainEntityType.getAllEntities().values();
        for (EntityType entityType : entityTypes) {
            String tableName = entityType.getAlias();
            if (HRStringUtils.isEmpty(tableName)) {
                continue;
            }

            Map<String, StringBuilder> tableFileds = Maps.newLinkedHashMap();
            Set<IDataEntityProperty> mulBaseDataSet = Sets.newHashSet();

            //把有效的字段加入到这个对象中
            this.mainFieldsExport(entityType, tableName, tableFileds, mulBaseDataSet);
            this.mulLangExport(entityType, tableFileds);

            String wField = this.getWhereField(fid, idListStr, entityType);
            for (Map.Entry<String, StringBuilder> entry : tableFileds.entrySet()) {
                String entryTable = entry.getKey();
                LOG.info("RptTplToolsPlugin.genData entryTable= {}", entryTable);
                // The template entry table is limited to the current and new version entries of
                // the first object only. This matches exportRptTpl, which passes one template at a
                // time for soehrr_rpttpl.
                if ("t_soehrr_rpttplentry".equals(entryTable)) {
                    List<Long> entryIds = this.getCurrentRptEntryId(rptTpls[0]);
                    LOG.info("RptTplToolsPlugin.genData entryTable= {}", entryTable);
                    // With no version entry, every entry row matched by the where clause is
                    // exported and the JSON columns are left as generated.
                    if (HRCollUtil.isEmpty(entryIds)) {
                        ksqltext.append(this.genKqlString(entry.getValue().toString(), entryTable,
                            wField, entityType.getDBRouteKey()));
                        continue;
                    }

                    // For example, with wField "FID in (101)" and entry ids 5 and 7 this gives
                    // "FID in (101) and FENTRYID IN (5,7)"; deleteCharAt drops the trailing comma
                    // before the closing parenthesis.
                    StringBuilder buffer = new StringBuilder(16);
                    buffer.append(wField).append(" and FENTRYID IN (");
                    for (Long entryId : entryIds) {
                        buffer.append(entryId).append(",");
                    }
                    buffer.deleteCharAt(buffer.length() - 1).append(')');
                    String kSql = this.genKqlString(entry.getValue().toString(), entryTable,
                        buffer.toString(), entityType.getDBRouteKey());
                    // The generated entry inserts then get their FJSON_TAG and FSAMPLEJSON_TAG
                    // values from the loaded entries.
                    kSql = this.writeSpreadJsonToSql(kSql, idMapRpt);
                    ksqltext.append(kSql);
                    continue;
                }

                String kSql = this.genKqlString(entry.getValue().toString(), entryTable,
                    wField, entityType.getDBRouteKey());
                ksqltext.append(kSql);
            }

            // Each multi-basedata property has its own relation table with columns fpkid, the
            // entity's primary key and fbasedataid, filtered by the same where clause as the
            // entity.
            for (IDataEntityProperty property : mulBaseDataSet) {
                String mulBaseDataFieldStr = String.format(Locale.ROOT, "fpkid,%s,fbasedataid", entityType.getPrimaryKey().getAlias());
                ksqltext.append(this.genKqlString(mulBaseDataFieldStr,
                        ((MulBasedataProp)property).getDynamicCollectionItemPropertyType().getAlias(),
                        wField, entityType.getDBRouteKey()));
            }
        }

        return idList;
    }

    /**
     * 指定rptTplEntry的jsonTag和sampleJsonTag
     */
    private String writeSpreadJsonToSql(String kSql, Map<Long, DynamicObject> idMapRpt) {
        LOG.info("RptTplToolsPlugin.writeSpreadJsonToSql kSql = {}", kSql);
        String[] sqlSplits = kSql.split(";");
        LOG.info("RptTplToolsPlugin.writeSpreadJsonToSql sqlSplits = {}", sqlSplits);
        for (int index = 0; index < sqlSplits.length; index++) {
            String sqlSplit = sqlSplits[index];
            if (HRStringUtils.isEmpty(sqlSplit)) {
                continue;
            }

            sqlSplit = sqlSplit.trim();
            sqlSplit = sqlSplit.replaceAll("\n", "");
            if (sqlSplit.startsWith("DELETE")) {
                continue;
            }

            String expression = sqlSplit.replace("INSERT INTO t_soehrr_rpttplentry", "");
            LOG.info("RptTplToolsPlugin.writeSpreadJsonToSql expression = {}", expression);
            String[] fieldAndVal = expression.split(" VALUES ");
            String fields = fieldAndVal[0];
            String values = fieldAndVal[1];

            // Drops the outer parentheses of both lists before they are split.
            fields = fields.substring(1, fields.length() - 1);
            values = values.substring(1, values.length() - 1);

            String[] fieldSplits = fields.split(",");
            String[] valueSplits = values.split(",");
            int fidIndex = Lists.newArrayList(fieldSplits).indexOf("FID");
            int fEntryIdIndex = Lists.newArrayList(fieldSplits).indexOf("FENTRYID");
            int jsonIndex = Lists.newArrayList(fieldSplits).indexOf("FJSON_TAG");
            int sampleJsonIndex = Lists.newArrayList(fieldSplits).indexOf("FSAMPLEJSON_TAG");

            // FID and FENTRYID values must parse as long; the two JSON columns must be in the
            // field list for the positions below to be valid.
            long fid = Long.parseLong(valueSplits[fidIndex]);
            long fEntryId = Long.parseLong(valueSplits[fEntryIdIndex]);
            DynamicObject rptTplEntry = this.getRptTplEntry(fid, fEntryId, idMapRpt);
            // With no matching entry the statement stays as generated and only an error is logged.
            if (null == rptTplEntry) {
                LOG.error("RptTplToolsPlugin.writeSpreadJsonToSql rptTplEntry = {} is null", idMapRpt.entrySet());
                continue;
            }
            String spreadJsonTag = rptTplEntry.getString("json_tag");
            String sampleJsonTag = rptTplEntry.getString("samplejson_tag");

            LOG.info("RptTplToolsPlugin.writeSpreadJsonToSql rptTplEntry = {}", rptTplEntry);
            valueSplits[jsonIndex] = "'" + spreadJsonTag + "'";
            valueSplits[sampleJsonIndex] = "'" + sampleJsonTag + "'";
            StringBuilder newValStr = new StringBuilder(16);
            newValStr.append('(');

            for (String valueSplit : valueSplits) {
                newValStr.append(valueSplit).append(',');
            }
            newValStr.deleteCharAt(newValStr.length() - 1).append(")");
            LOG.info("RptTplToolsPlugin.writeSpreadJsonToSql newValStr = {}", newValStr);
            // The field part before " VALUES " is kept as it came, and only the value list is
            // swapped.
            sqlSplits[index] = sqlSplit.substring(0, sqlSplit.indexOf(" VALUES ")) + " VALUES " + newValStr;
        }

        // Pieces are joined again with ";\n" and one closing ";".
        String rptEntrySql = String.join(";\n", sqlSplits) + ";";
        LOG.info("RptTplToolsPlugin.writeSpreadJsonToSql rptEntrySql = {}", rptEntrySql);
        return rptEntrySql;
    }

    /**
     * Finds the entry by id inside the template keyed by FID in the map. Returns null when the
     * template isn't in the map or none of its entries has that id.
     */
    private DynamicObject getRptTplEntry(long fid, long fEntryId,
                                         Map<Long, DynamicObject> idMapRpt) {
        LOG.info("RptTplToolsPlugin.getRptTplEntry fid = {}", fid);
        DynamicObject rptTpl = idMapRpt.get(fid);
        if (HRObjectUtils.isEmpty(rptTpl)) {
            LOG.info("RptTplToolsPlugin.getRptTplEntry rptTpl is null");
            return null;
        }
        DynamicObjectCollection entryEntity =
                rptTpl.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            if (entry.getLong("id") == fEntryId) {
                LOG.info("RptTplToolsPlugin.getRptTplEntry entry id is {}", entry.getPkValue());
                return entry;
            }
        }
        LOG.info("RptTplToolsPlugin.getRptTplEntry entry is null");
        return null;
    }

    /**
     * Builds a where clause that selects the rows of one entity type belonging to the exported
     * main ids. With FID and ids "101", the main entity gives "FID in (101)". An entry gives its
     * key "in (select key from entry table where FID in (101))", and a sub-entry nests one more
     * select through its parent entry's table and key.
     */
    private String getWhereField(String fid, String idListStr, EntityType entityType) {
        String wField;
        if (entityType instanceof SubEntryType) {
            //多层分录查询
            IDataEntityType parent = entityType.getParent();
            String parentTable = parent.getAlias();
            String parentPkField = parent.getPrimaryKey().getAlias();
            String table = entityType.getAlias();
            String pkField = entityType.getPrimaryKey().getAlias();
            wField = String.format("%s in (select %s from %s where %s in (select %s from %s where %s in (%s)))",
                    pkField, pkField, table, parentPkField, parentPkField, parentTable, fid, idListStr);
        } else if (entityType instanceof EntryType) {
            //一层分录查询
            String table = entityType.getAlias();
            String pkField = entityType.getPrimaryKey().getAlias();
            wField = String.format(" %s in (select %s from %s where %s in (%s))",
                    pkField, pkField, table, fid, idListStr);
        } else {
            wField = String.format("%s in (%s)", fid, idListStr);
        }
        return wField;
    }

    /**
     * When the entity has a multilingual property, its table gets a column list of the entity's
     * primary key followed by every stored column of the locale type except that type's own
     * primary key and columns marked as not stored.
     */
    private void mulLangExport(EntityType entityType, Map<String, StringBuilder> tableFileds) {
        if (entityType.getLocaleProperty() != null) {
            DynamicObjectType localObjectType = (DynamicObjectType) entityType.getLocaleProperty().getDynamicCollectionItemPropertyType();
            if (HRStringUtils.isNotEmpty(localObjectType.getAlias())) {
                StringBuilder fieldSb = new StringBuilder(entityType.getPrimaryKey().getAlias());
                for (IDataEntityProperty property : localObjectType.getProperties()) {
                    String field = property.getAlias();
                    if (HRStringUtils.isNotEmpty(field) && !property.isDbIgnore() && localObjectType.getPrimaryKey() != property) {
                        if (fieldSb.length() != 0) {
                            fieldSb.append(",");
                        }
                        fieldSb.append(field);
                    }
                }
                tableFileds.put(localObjectType.getAlias(), fieldSb);
            }
        }
    }

    /**
     * Sorts the stored, non-key columns of one entity type into per-table lists. A column with a
     * table group goes to "table_group", such as t_x and group a giving "t_x_a". Multi-basedata
     * properties are set aside for their relation tables. An encrypted simple property is listed
     * with the "_enp" suffix.
     */
    private void mainFieldsExport(EntityType entityType, String tableName, Map<String,
            StringBuilder> tableFileds, Set<IDataEntityProperty> mulBaseDataSet) {
        for (IDataEntityProperty property : entityType.getProperties()) {
            String field = property.getAlias();
            if (HRStringUtils.isEmpty(field) || property.isDbIgnore()) {
                continue;
            }

            if (entityType.getPrimaryKey() != property) {
                if (property instanceof MulBasedataProp) {
                    mulBaseDataSet.add(property);
                } else {
                    String tableGroup = property.getTableGroup();
                    String tbName = tableGroup == null ? tableName : tableName + "_" + tableGroup;
                    StringBuilder fieldSb = tableFileds.get(tbName);
                    if (fieldSb == null) {
                        // An entry's list starts with its parent's primary key so each row keeps
                        // its link. The main entity starts with an empty list.
                        String refId = entityType.getParent() == null ? "" : entityType.getParent().getPrimaryKey().getAlias();
                        fieldSb = new StringBuilder(refId);
                        tableFileds.put(tbName, fieldSb);
                    }

                    if (fieldSb.length() != 0) {
                        fieldSb.append(',');
                    }
                    fieldSb.append(field);

                    //加密字段
                    if (property instanceof ISimpleProperty && ((ISimpleProperty) property).isEncrypt()) {
                        fieldSb.append("_enp");
                    }
                }
            }
        }
    }

    private String genKqlString(String selectField, String fromfield, String wherefield, String routefield) {
        //调用内置方法生成插入语句
        Map<String, Object> map;
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        try {
            // Any failure is rethrown as a business exception that names the table and the cause,
            // and the "sql" value of the returned map is the script text.
            map = builder.genInsertSQLScript(DBRoute.of(routefield), fromfield, selectField, wherefield, "", "");
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.bOS, String.format("ErrorFormField:%s,KSQLExpPlugin Error:%s.", fromfield, e.getMessage()));
        }
        return map.get("sql").toString();
    }

    /**
     * 展示spreadJSOn
     */
    private void showSpreadJson() {
        String showNumber = (String) this.getModel().getValue("shownumber");
        DynamicObject rptTpl =
            RptTplService.getInstance().loadDynamicObject(HrrQfilterUtils.eqNumber(showNumber));
        DynamicObject newVersionEntry = RptTplService.getInstance().getNewVersionEntry(rptTpl);
        if (HRObjectUtils.isEmpty(newVersionEntry)) {
            newVersionEntry = RptTplService.getInstance().getCurrentEntry(rptTpl);
        }

        if (HRObjectUtils.isEmpty(newVersionEntry)) {
            this.getView().showTipNotification("未获取到对应的表样。");
            return;
        }

        String spreadStr = newVersionEntry.getString("json_tag");
        String uncompressJson = GzipTools.uncompressJson(spreadStr);
        JSONObject spreadJsonObject = JSONObject.parseObject(uncompressJson, Feature.OrderedField);
        String pretty = JSON.toJSONString(spreadJsonObject, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);

        this.getModel().setValue("spreadcontent", pretty);
    }

    /**
     * 刷新表样样式
     */
    private void refreshStyle() {
        String paramNumbers = (String) this.getModel().getValue("rpttplnumbers");
        if (HRStringUtils.isEmpty(paramNumbers)) {
            this.getView().showTipNotification("请输入“要刷新的模板编码”字段");
            return;
        }
        String[] rptTplNumbers = paramNumbers.split(",");
        DynamicObject[] rptTpls = RptTplService.getInstance().loadDynamicObjectArray(new QFilter("number", "in", rptTplNumbers));
        for (DynamicObject rptTpl : rptTpls) {
            DynamicObjectCollection entryEntity = rptTpl.getDynamicObjectCollection("entryentity");
            String rptTplNumber = rptTpl.getString("number");
            for (DynamicObject entry : entryEntity) {
                String compressSpreadJson = entry.getString("json_tag");
                String uncompressJson = GzipTools.uncompressJson(compressSpreadJson);
                JSONObject spreadJsonObject = JSONObject.parseObject(uncompressJson, Feature.OrderedField);

                JSONArray nameStyles = spreadJsonObject.getJSONArray("namedStyles");
                if (HRCollUtil.isNotEmpty(nameStyles)) {
                    LOG.info("RptTplToolsPlugin.refreshStyle need refresh number = {}", rptTplNumber);
                    JSONObject sheets = (JSONObject) spreadJsonObject.get("sheets");
                    // The sheets were parsed with OrderedField, so the first value is the first
                    // sheet in stored order.
                    JSONObject firstSheet = (JSONObject) sheets.values().iterator().next();
                    FillTaskApplicationService.refreshParentName(rptTplNumber, nameStyles, firstSheet);
                    // 压缩spreadJson并保存至表样定义实体
                    String newCompressJon = GzipTools.compressJson(spreadJsonObject.toJSONString());
                    entry.set("json_tag", newCompressJon);
                }
            }
        }
        RptTplService.getInstance().save(rptTpls);
        this.getView().showSuccessNotification("刷新表样成功。");
    }
}
