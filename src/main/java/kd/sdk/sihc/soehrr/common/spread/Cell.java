/*
 * Holds one cell's value and formula between reading and writing the sheet json; setValue filters
 * the value type and setFormula maps empty text to null, so a cell with neither counts as empty
 * when written back.
 */
package kd.sdk.sihc.soehrr.common.spread;

import java.io.Serializable;

/**
 * 工作表的一个单元格：值和公式
 */
public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object value;

    private String formula;

    /**
     * Package-private, so cells are made only by the sheet table, either from a json node or
     * blank.
     */
    Cell(Object value, String formula) {
        this.value = value;
        this.formula = formula;
    }

    public Object getValue() {
        return value;
    }

    /**
     * 写入值：只接受数字、字符串、字符和 null（清空）
     *
     * @return 是否已写入；其他类型的值不写入，返回 false
     */
    public boolean setValue(Object value) {
        // A Character is stored as a one-letter String, so 'x' and "x" end up the same value.
        if (value instanceof Character) {
            value = value.toString();
        }
        // Any other type, such as a Boolean, is refused and the old value stays in place.
        if (value != null && !(value instanceof Number) && !(value instanceof String)) {
            return false;
        }
        this.value = value;
        return true;
    }

    public String getFormula() {
        return formula;
    }

    /**
     * 设置公式，null 或空串清除公式
     */
    public void setFormula(String formula) {
        this.formula = formula == null || formula.isEmpty() ? null : formula;
    }
}
