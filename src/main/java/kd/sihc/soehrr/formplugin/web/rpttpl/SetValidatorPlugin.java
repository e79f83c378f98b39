/*
 * Drives a dialog for editing validation rules on a cell range of a spreadsheet report template.
 * On new data it reads the caller's custom parameters (table id, sheet number, a gzip-serialized
 * cell selection and any existing rules). It writes the range as "sheet!A1:B2" into point and,
 * when rules were passed, rebuilds one rule row per rule, each with one sub-row. Toolbar
 * operations build the target-value expression token by token. A successful do_save returns the
 * selection and the whole data entity to the parent, then closes with a page-cache flag that
 * beforeClosed reads and clears.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.HideRbForConfigCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.common.enums.ActionNameEnum;
import kd.sdk.sihc.soehrr.common.report.dto.RepValidatorDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soehrr.business.domain.spantable.FormulaFormHelper;
import kd.sihc.soehrr.business.listener.validator.AfterSelectValidatorListener;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

import org.apache.commons.lang3.StringUtils;

public class SetValidatorPlugin extends SihcSpreadBasePlugin {

    /**
     * Together with reportconfid and repentryid, these field names form the ignore list passed to
     * FormBizChangeUtils.setBizChanged when the form closes after a successful save.
     */
    private static final String[] VALIDATOR_FIELDS =
        new String[] {"comparator", "checklevel", "hintlangu", "tarvalue", "point"};

    @Override
    public void afterCreateNewData(EventObject evt) {
        FormShowParameter parameter = getView().getFormShowParameter();
        String idStr = (String)parameter.getCustomParam("id");
        // 设置table表Id
        getView().getPageCache().put("cacheTabTable", String.valueOf(idStr));
        String srcSheetNumber = (String)parameter.getCustomParam("number");
        // Throws NumberFormatException when the id parameter is missing or not numeric, after the
        // id has already been cached as "cacheTabTable".
        long id = Long.parseLong(idStr);
        initReportData();
        FormulaFormHelper.initDropDownList(id, srcSheetNumber, getView());

        String selectorStr = (String)getView().getFormShowParameter().getCustomParam("spread_selector");
        SpreadSelector selector = GzipTools.deSerializedBytes(selectorStr);
        // For a selection from A1 to B2 on sheet S1 this gives "S1!A1:B2"; for the single cell A1
        // it gives "S1!A1".
        String selectPoint = srcSheetNumber + "!" + changeSelectPointToFormula(selector);
        this.getModel().setValue("point", selectPoint);
        String validatorStr = (String)getView().getFormShowParameter().getCustomParam("soehrr_rpttplverrule");
        // These changes to the show parameter only last across requests because
        // cacheFormShowParameter stores them again right after.
        getView().getFormShowParameter().setCustomParam("firstChoice", "1");
        getView().getFormShowParameter().setCustomParam("newSheetName", srcSheetNumber);
        // 刷新存储信息
        getView().cacheFormShowParameter();
        // Rule rows are rebuilt only when existing rules were passed in; otherwise the entry keeps
        // the rows the model created.
        if (HRStringUtils.isNotEmpty(validatorStr)) {
            initEntrentity(srcSheetNumber, selectPoint, validatorStr);

        }

        SpreadCommandHelper.initSpreadApForFormula(super.getSpreadParam());
    }

    /**
     * 根据已有校验规则初始化分录及子分录
     *
     * @param srcSheetNumber
     * @param selectPoint
     * @param validatorStr
     */
    private void initEntrentity(String srcSheetNumber, String selectPoint, String validatorStr ) {
        // Each deserialized RepValidatorDto becomes the parent row at its list position, so
        // parentRowIndex follows the loop order.
        List<RepValidatorDto> dtos = GzipTools.deSerializedBytes(validatorStr);

        this.getModel().deleteEntryData("entryentity");
        int parentRowIndex = 0;
        for (RepValidatorDto dto : dtos) {
            this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("mname", dto.getName(), parentRowIndex);

            EntryGrid entryGrid = getControl("entryentity");
            // The parent row is selected first so the following sub-entry calls act on that row's
            // sub-rows.
            entryGrid.selectRows(parentRowIndex);
            // 插入子分录数据

            getModel().deleteEntryData("subentryentity");
            getModel().createNewEntryRow("subentryentity");
            // Each parent ends up with exactly one sub-row, at index 0 under parentRowIndex; point
            // and tarreport come from the current selection and sheet, not from the DTO.
            this.getModel().setValue("comparator", dto.getComparator(), 0, parentRowIndex);
            this.getModel().setValue("tarvalue", dto.getTarvalue(), 0, parentRowIndex);

            this.getModel().setValue("checklevel", dto.getChecklevel(), 0, parentRowIndex);
            this.getModel().setValue("name", dto.getName(), 0, parentRowIndex);
            this.getModel().setValue("point", selectPoint, 0, parentRowIndex);
            this.getModel().setValue("tarreport", srcSheetNumber, 0, parentRowIndex);
            parentRowIndex++;
        }
    }

    /**
     * 设置报表配置及报表分录信息
     */
    private void initReportData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Both ids are copied unchanged from the caller's custom parameters.
        this.getModel().setValue("reportconfid", formShowParameter.getCustomParam("reportconfid"));

        this.getModel().setValue("repentryid", formShowParameter.getCustomParam("repentryid"));

    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Shows either the no-data panel or the rule panel, depending on how many rule rows were
        // bound.
        setVisible();
        EntryGrid entryGrid = getControl("entryentity");
        entryGrid.selectRows(0);

        // sheet页表默认锁定
        SpreadClientInvoker.invokeLockSheetMethod(getCliViProxy(), getSpreadKey(), Collections.singletonList("Sheet1"));
        // 锁定所有按钮
        SpreadClientInvoker.invokeLockAllToolbarItems(getCliViProxy(), getSpreadKey(), true);
        // 关闭工具栏
        SpreadClientInvoker.invokeCloseToolBar(getCliViProxy(), getSpreadKey());

        // After locking "Sheet1", locking every toolbar item and closing the toolbar, the spread
        // runs the hide command with the argument "3".
        new HideRbForConfigCommand("3").invokeMethod(super.getSpreadParam());
    }

    /**
     * 设置页面显示内容
     */
    private void setVisible() {
        // 是否无规则
        int ruleSize = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size();
        // Exactly one of the two panels is visible: the empty-state panel when there are no rules,
        // the rule panel otherwise.
        this.getView().setVisible((ruleSize == 0), "flexpanelnodataap");
        this.getView().setVisible((ruleSize != 0), "flexpanelruleap");
    }

    /**
     * 转为指标的标示，例如 A1:B2
     *
     * @param selector
     * @return
     */
    private String changeSelectPointToFormula(SpreadSelector selector) {
        String startPoint = ExcelUtils.xy2Pos(selector.getStartCol(), selector.getStartRow());
        String endPoint = ExcelUtils.xy2Pos(selector.getEndCol(), selector.getEndRow());
        // When start and end give the same position, the selection is one cell and only that cell
        // is returned; otherwise the two are joined with a colon.
        String formula = startPoint;
        if (!HRStringUtils.equals(startPoint, endPoint)) {
            formula += ":" + endPoint;
        } else {// 单个单元格
            return startPoint;
        }
        return formula;
    }

    /**
     * Spread callbacks cause no action in this form.
     */
    @Override
    public void spreadCallBack(SpreadCBackParam param) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals(operateKey, "do_save")) {
            // A failed save leaves the dialog open with its data unchanged.
            boolean success = args.getOperationResult().isSuccess();
            if (success) {
                String selectorStr = (String)getView().getFormShowParameter().getCustomParam("spread_selector");
                SpreadSelector selector = GzipTools.deSerializedBytes(selectorStr);
                // 保存前去掉末尾多余的运算符及空格
                if (this.getModel().getValue("tarvalue") != null) {
                    // setOperator("") drops a trailing operator and trim removes the leftover
                    // spaces: "A1 + B1 + " becomes "A1 + B1"; without a trailing operator, only
                    // the appended spaces are added and trimmed away.
                    this.getModel().setValue("tarvalue", setOperator("").trim());
                }
                // The parent receives the deserialized selector and the full data entity,
                // including both entries.
                Map<String, Object> result = MapInitHelper.ofMap("spread_selector", selector, "data",
                    getModel().getDataEntity(true));
                getView().returnDataToParent(result);

                // 避免二次确认
                getView().getPageCache().put("COLSEBYENSURE", "1");
                getView().close();

            }
        } else if (HRStringUtils.equals(operateKey, "newentry")) {
            FormShowParameter parameter = getView().getFormShowParameter();
            String srcSheetNumber = (String)parameter.getCustomParam("number");
            // Without a row index these values go to the current row, so the new rule starts with
            // the caller's sheet and selected range, as in afterCreateNewData.
            this.getModel().setValue("tarreport", srcSheetNumber);
            String selectorStr = (String)getView().getFormShowParameter().getCustomParam("spread_selector");
            SpreadSelector selector = GzipTools.deSerializedBytes(selectorStr);
            String selectPoint = srcSheetNumber + "!" + changeSelectPointToFormula(selector);
            this.getModel().setValue("point", selectPoint);
            // The rule count has just changed, so the empty and rule panels are switched again.
            setVisible();
        } else if (HRStringUtils.equals(operateKey, "deleteentry")) {
            setVisible();
        } else if (HRStringUtils.equals(operateKey, "do_clear")) {
            this.getModel().setValue("tarvalue", null);
        } else if (HRStringUtils.equals(operateKey, "do_add")) {
            // Each arithmetic button either appends " op " or replaces a trailing operator, so
            // operators never stack: "A1 + " followed by do_sub gives "A1 - "; on an empty value
            // nothing is added.
            this.getModel().setValue("tarvalue", this.setOperator("+"));
        } else if (HRStringUtils.equals(operateKey, "do_sub")) {
            this.getModel().setValue("tarvalue", this.setOperator("-"));
        } else if (HRStringUtils.equals(operateKey, "do_times")) {
            this.getModel().setValue("tarvalue", this.setOperator("*"));
        } else if (HRStringUtils.equals(operateKey, "do_devide")) {
            this.getModel().setValue("tarvalue", this.setOperator("/"));
        } else if (HRStringUtils.equals(operateKey, "do_leftbracket")) {
            // An opening bracket is always allowed: an empty value becomes "( ", and otherwise " (
            // " is appended to the trimmed text.
            String tarvalue = (String)this.getModel().getValue("tarvalue");
            if (HRStringUtils.isEmpty(tarvalue)) {
                this.getModel().setValue("tarvalue", "(" + " ");
            } else {
                this.getModel().setValue("tarvalue", tarvalue.trim() + " " + "(" + " ");
            }
        } else if (HRStringUtils.equals(operateKey, "do_rightbracket")) {
            String tarvalue = (String)this.getModel().getValue("tarvalue");
            // 判断为空 跳出
            if (HRStringUtils.isEmpty(tarvalue)) {
                return;
            } else {
                this.getModel().setValue("tarvalue", tarvalue.trim() + " " + ")" + " ");
            }
        }

    }

    /**
     * Returns the new expression text without writing it; an empty or null value is returned
     * unchanged, and trailing operators are detected after trimming.
     */
    private String setOperator(String operator) {
        String tarvalue = (String)this.getModel().getValue("tarvalue");
        if (HRStringUtils.isEmpty(tarvalue)) {
            return tarvalue;
        }
        if (tarvalue.trim().endsWith("+") || tarvalue.trim().endsWith("-") || tarvalue.trim().endsWith("*")
            || tarvalue.trim().endsWith("/")) {
            tarvalue = replaceLastOperator(tarvalue.trim(), operator);

        } else {
            tarvalue = tarvalue.trim() + " " + operator + " ";
        }
        return tarvalue;
    }

    /**
     * Its only caller passes trimmed text that ends in an operator, so the match succeeds there
     * and the last character is swapped for the new operator plus a space.
     */
    private String replaceLastOperator(String input, String operator) {
        // 定义正则表达式，匹配字符串末尾的运算符
        Pattern pattern = Pattern.compile("([+\\-*/])$");
        Matcher matcher = pattern.matcher(input);
        // 如果找到匹配，替换末尾的运算符
        if (matcher.find()) {
            return input.substring(0, input.length() - 1) + operator + " ";
        } else {
            return input;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs pca) {
        String changeName = pca.getProperty().getName();
        // rowIndex is the current rule row; with no rule rows at all, the change is ignored.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        int ruleSize = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size();
        if (ruleSize == 0) {
            return;
        }
        // 名称同步
        if (HRStringUtils.equals(changeName, "name")) {
            // Editing the sub-row's name copies it to the parent row's mname, keeping the rule
            // list caption in step.
            OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue(changeName);
            this.getModel().setValue("mname", name, rowIndex);
        }

        // 切换表二次加载 --并显示
        if (HRStringUtils.equals(changeName, "tarreport")) {
            // 拿到表名
            String dropDownName = (String)pca.getChangeSet()[0].getNewValue();
            // The chosen dropdown value yields the template number and table id; the id replaces
            // "cacheTabTable" from afterCreateNewData before the sheet is loaded into the spread.
            String tplNumber = FormulaFormHelper.getSpanSheetNumber(dropDownName);
            long spanSheetId = FormulaFormHelper.getSpanSheetId(dropDownName);
            // 设置table表Id
            getView().getPageCache().put("cacheTabTable", String.valueOf(spanSheetId));
            FormulaFormHelper.addSheetByTableNo(tplNumber, super.getSpreadParam(), getView());
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // 有明确标识则不再二次确认
        String colseFlag = getPageCache().get("COLSEBYENSURE");
        // The flag is set only by a successful do_save; removing it means a later close is not
        // handled this way.
        if (!StringUtils.isEmpty(colseFlag)) {
            getPageCache().remove("COLSEBYENSURE");
            // The ignore list is the validator fields plus the two report ids set in
            // initReportData.
            List<String> ignoreFields = Lists.newArrayList(Arrays.asList(VALIDATOR_FIELDS));
            ignoreFields.add("reportconfid");
            ignoreFields.add("repentryid");
            FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), ignoreFields.toArray(new String[] {}));

        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Cell selections in the spread are routed to AfterSelectValidatorListener, which is given
        // this view.
        initSpreadListener();
    }

    /**
     * 初始化点击事件
     */
    private void initSpreadListener() {
        // 单元格选择事件
        AfterSelectValidatorListener afterSelectListener = new AfterSelectValidatorListener(getView());
        registerAfterEvent(ActionNameEnum.CELL_SELECT, afterSelectListener);

    }

}
