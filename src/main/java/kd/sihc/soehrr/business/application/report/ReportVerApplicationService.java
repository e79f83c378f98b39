/*
 * Runs each sheet's template validation rules against a fill task's cell values and collects
 * failures in a ReportVerResult. checkTask builds a SheetManager over the task workbook and
 * fetches the rules for each sheet by its name. check evaluates a rule's target expression once,
 * then compares every cell of the rule's area with it. Expression is a small recursive-descent
 * parser over TOKEN matches; it reads cell references through cellValue, which switches the
 * manager's current sheet as it reads.
 */
package kd.sihc.soehrr.business.application.report;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

/**
 * 填报任务的数据校验：各工作表的模板校验规则（soehrr_rpttplverrule）在任务的单元格上求值。
 * 规则：point 校验的单元格（区域），comparator 比较符（= != <> > >= < <=），tarvalue 目标值
 * （数字、单元格如 "B2" / "RT01!B2" 与 + - * / 括号组成的表达式），checklevel 校验级别（"1" 强校验，"2" 弱校验：
 * 未通过可确认后上报），name 名称。
 * 区域内每个单元格的值（空为 0）与目标值比较，不成立即一条错误
 */
public class ReportVerApplicationService {

    /** 强校验：未通过不可上报 */
    public static final String LEVEL_STRONG = "1";

    /**
     * Groups: 1 is an optional sheet prefix ending in '!', 2 a cell reference, 3 an unsigned
     * decimal, 4 an operator or parenthesis; leading whitespace is skipped, and cell references
     * are tried before numbers.
     */
    private static final Pattern TOKEN =
        Pattern.compile("\\s*(?:([A-Za-z0-9_]+!)?([A-Za-z]+\\d+)|(\\d+(?:\\.\\d+)?)|([-+*/()]))");

    /**
     * 校验填报任务的工作簿（任务没有工作簿时取模板的工作表）
     */
    public static ReportVerResult checkTask(DynamicObject fillTask) {
        // May first fill the workbook from templates, so a task never saved is checked against the
        // template sheets.
        ReportApplicationService.dataRetrival(fillTask);
        ReportVerResult result = new ReportVerResult();
        String json = fillTask.getString("trepcontent_tag");
        if (HRStringUtils.isEmpty(json)) {
            return result;
        }
        // A null name makes the selected sheet current; cellValue switches sheets as needed.
        SheetManager sheetManager = new SheetManager(null, json);
        RptTplQueryService rptTplQueryService = ServiceFactory.getService(RptTplQueryService.class);
        List<String> sheetNames = new ArrayList<>();
        sheetManager.getDataTableManagers().forEach(t -> sheetNames.add(t.getSheetName()));
        for (String sheetName : sheetNames) {
            // Sheet names are template codes, as set by dataRetrival, so they serve as the rule
            // lookup key.
            for (DynamicObject rule : rptTplQueryService.queryValidatorsByNumber(sheetName)) {
                check(sheetManager, sheetName, rule, result);
            }
        }
        return result;
    }

    private static void check(SheetManager sheetManager, String sheetName, DynamicObject rule, ReportVerResult result) {
        String point = rule.getString("point");
        // A missing comparator means equality; text that compare does not know also falls back to
        // equality.
        String comparator = rule.getString("comparator") == null ? "=" : rule.getString("comparator").trim();
        String tarValue = rule.getString("tarvalue") == null ? "" : rule.getString("tarvalue").trim();
        // A point such as "RT02!B2:C3" is checked on RT02; without a prefix, the rule's own sheet
        // is used.
        String sheet = point.contains("!") ? point.substring(0, point.indexOf('!')) : sheetName;
        SpreadSelector selector = AreaSettingDto.pointToSelector(point);
        BigDecimal target;
        // The target is evaluated once per rule, before the cell loop.
        try {
            target = new Expression(sheetManager, sheet, tarValue).eval();
        } catch (ArithmeticException | IllegalArgumentException e) {
            target = null;
        }
        for (int r = selector.getStartRow(); r <= selector.getEndRow(); r++) {
            for (int c = selector.getStartCol(); c <= selector.getEndCol(); c++) {
                BigDecimal value = cellValue(sheetManager, sheet, r, c);
                if (target == null || !compare(value, comparator, target)) {
                    // The name gets a full-width colon only when it is present.
                    String name = rule.getString("name") == null ? "" : rule.getString("name") + "：";
                    // Message arguments: name, position such as "B2", comparator, target text as
                    // written, cell value, and the computed target stripped of trailing zeros, so
                    // 2.500 shows as 2.5.
                    result.addError(sheet, r, c, rule.getString("checklevel"), String.format(ResManager.loadKDString(
                        "%1$s%2$s %3$s %4$s 不成立（%5$s，%6$s）。", "ReportVerApplicationService_0", "sihc-soehrr-business"),
                        name, ExcelUtils.xy2Pos(c, r), comparator, tarValue, value.toPlainString(),
                        target == null ? "-" : target.stripTrailingZeros().toPlainString()));
                }
            }
        }
    }

    static boolean compare(BigDecimal value, String comparator, BigDecimal target) {
        // compareTo ignores scale: 2.0 against 2 gives 0, so "=" holds.
        int cmp = value.compareTo(target);
        switch (comparator) {
            case "!=":
            case "<>":
                return cmp != 0;
            case ">":
                return cmp > 0;
            case ">=":
                return cmp >= 0;
            case "<":
                return cmp < 0;
            case "<=":
                return cmp <= 0;
            default:
                return cmp == 0;
        }
    }

    /**
     * 单元格的数值：空或非数字为 0
     */
    private static BigDecimal cellValue(SheetManager sheetManager, String sheet, int row, int col) {
        // Switches the manager's current sheet; selectSheet ignores unknown names.
        sheetManager.selectSheet(sheet);
        Cell cell = sheetManager.getCell(row, col);
        Object value = cell == null ? null : cell.getValue();
        try {
            // Trimmed text is parsed, so " 12.50 " gives 12.50; a null value or a cell outside the
            // table gives 0.
            return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            // Non-numeric text such as "abc" counts as 0.
            return BigDecimal.ZERO;
        }
    }

    /**
     * 目标值表达式：加减乘除、括号、数字和单元格
     */
    private static final class Expression {
        private final SheetManager sheetManager;
        private final String sheet;
        /** 每项为 {工作表前缀, 单元格, 数字, 运算符} */
        private final List<String[]> tokens = new ArrayList<>();
        /**
         * Index of the next unread token, advanced by the parser methods.
         */
        private int pos;

        Expression(SheetManager sheetManager, String sheet, String text) {
            this.sheetManager = sheetManager;
            this.sheet = sheet;
            Matcher m = TOKEN.matcher(text);
            int end = 0;
            // find(end) together with start == end makes each token begin where the last one
            // ended; the first character no token matches stops the loop.
            while (m.find(end) && m.start() == end && m.end() > end) {
                tokens.add(new String[] {m.group(1), m.group(2), m.group(3), m.group(4)});
                end = m.end();
            }
            // Leftover text such as "& 3" in "B2 & 3" throws, and so does blank text, which yields
            // no tokens.
            if (tokens.isEmpty() || !text.substring(end).trim().isEmpty()) {
                throw new IllegalArgumentException(text);
            }
        }

        BigDecimal eval() {
            BigDecimal v = sum();
            // Tokens left after a full expression mean an operator is missing: "1 2" parses 1 and
            // then finds 2.
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("unexpected " + Arrays.toString(tokens.get(pos)));
            }
            return v;
        }

        /**
         * Left to right, so "10-4-3" gives 3.
         */
        private BigDecimal sum() {
            BigDecimal v = product();
            while (isOp("+") || isOp("-")) {
                v = "+".equals(tokens.get(pos++)[3]) ? v.add(product()) : v.subtract(product());
            }
            return v;
        }

        private BigDecimal product() {
            BigDecimal v = factor();
            while (isOp("*") || isOp("/")) {
                // DECIMAL64 rounds 1/3 to 16 digits instead of throwing for a non-terminating
                // result; a zero divisor still throws ArithmeticException.
                v = "*".equals(tokens.get(pos++)[3]) ? v.multiply(factor())
                    : v.divide(factor(), MathContext.DECIMAL64);
            }
            return v;
        }

        private BigDecimal factor() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("missing value");
            }
            String[] t = tokens.get(pos++);
            // Unary minus recurses, so "--2" gives 2; a leading "+" is not accepted and reaches
            // the final throw.
            if ("-".equals(t[3])) {
                return factor().negate();
            }
            // A parenthesised sum binds tighter than the surrounding operators, so "(1+2)*3" gives
            // 9.
            if ("(".equals(t[3])) {
                BigDecimal v = sum();
                if (!isOp(")")) {
                    throw new IllegalArgumentException("missing )");
                }
                pos++;
                return v;
            }
            if (t[2] != null) {
                return new BigDecimal(t[2]);
            }
            if (t[1] != null) {
                String ref = t[1].toUpperCase();
                // Strips the trailing '!' from the prefix; without a prefix the rule's sheet is
                // used.
                String refSheet = t[0] == null ? sheet : t[0].substring(0, t[0].length() - 1);
                // "b2" is upper-cased to "B2", giving row 1 and column 1.
                return cellValue(sheetManager, refSheet, ExcelUtils.pos2Y(ref), ExcelUtils.pos2X(ref));
            }
            throw new IllegalArgumentException("unexpected " + Arrays.toString(t));
        }

        private boolean isOp(String op) {
            return pos < tokens.size() && op.equals(tokens.get(pos)[3]);
        }
    }
}
