/*
 * Immutable, serializable column entry of an auto-get-number area, read from and written to the
 * colentryentity fields col and colv by AutoAreaSettingDto.
 */
package kd.sdk.sihc.soehrr.common.report.autogetnum;

import java.io.Serializable;

/**
 * 自动取数区域的一列：列号（从 0 开始）和该列取的指标
 */
public class ColIndex implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int col;

    private final String colValue;

    public ColIndex(int col, String colValue) {
        this.col = col;
        this.colValue = colValue;
    }

    public int getCol() {
        return col;
    }

    public String getColValue() {
        return colValue;
    }
}
