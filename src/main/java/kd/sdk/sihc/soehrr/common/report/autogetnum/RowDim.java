/*
 * Immutable, serializable row entry of an auto-get-number area. AutoAreaSettingDto fills it from
 * each rowentryentity row (row, rowno, groupv, groupitems, groupentry) and writes the same five
 * fields back in convertDynamicObject.
 */
package kd.sdk.sihc.soehrr.common.report.autogetnum;

import java.io.Serializable;

/**
 * 自动取数区域的一行：行号（从 0 开始）、显示的行号、分组维度、分组项及分组项标识
 */
public class RowDim implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int row;

    private final String rowNo;

    private final String groupValue;

    private final String groupItem;

    private final long groupEntry;

    /**
     * Fields are set only here, so a RowDim never changes after construction.
     */
    public RowDim(int row, String rowNo, String groupValue, String groupItem, long groupEntry) {
        this.row = row;
        this.rowNo = rowNo;
        this.groupValue = groupValue;
        this.groupItem = groupItem;
        this.groupEntry = groupEntry;
    }

    public int getRow() {
        return row;
    }

    public String getRowNo() {
        return rowNo;
    }

    public String getGroupValue() {
        return groupValue;
    }

    public String getGroupItem() {
        return groupItem;
    }

    public long getGroupEntry() {
        return groupEntry;
    }
}
