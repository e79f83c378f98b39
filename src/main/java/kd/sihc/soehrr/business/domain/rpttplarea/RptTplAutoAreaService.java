/*
 * Splits a selected spread region into separate auto-fetch areas. splitAreaByAuto keeps only the
 * row dimensions and column indexes inside the selection and sorts them. It groups them into
 * contiguous runs with split and builds one deep-cloned dto for each pairing of a row run with a
 * column run. Each area's rect is written back into its dto as the area point.
 */
package kd.sihc.soehrr.business.domain.rpttplarea;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.report.autogetnum.ColIndex;
import kd.sdk.sihc.soehrr.common.report.autogetnum.RowDim;
import kd.sdk.sihc.soehrr.common.report.dto.AutoAreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sihc.soehrr.business.domain.cache.RptConfService;

/**
 * 系统自动取数区域设置（soehrr_rpttplarea_auto）
 */
public class RptTplAutoAreaService extends RptConfService {

    private static final RptTplAutoAreaService INSTANCE = new RptTplAutoAreaService();

    public RptTplAutoAreaService() {
        super("soehrr_rpttplarea_auto");
    }

    public static RptTplAutoAreaService ins() {
        return INSTANCE;
    }

    @Override
    protected ReportCacheDto toDto(DynamicObject row) {
        AutoAreaSettingDto dto = new AutoAreaSettingDto();
        dto.dyConvert(row);
        return dto;
    }

    /**
     * 按行列指标拆分选中的区域：连续且分组维度相同的行为一段，连续且设了指标的列为一段（未设指标的列不取数），
     * 每个行段与列段相交处为一个自动取数区域，只带其中的行列指标。按行、列的顺序返回
     */
    public Map<SpreadSelector, AutoAreaSettingDto> splitAreaByAuto(SpreadSelector selector, AutoAreaSettingDto dto) {
        List<RowDim> rows = dto.getRowDims().stream()
            .filter(r -> r.getRow() >= selector.getStartRow() && r.getRow() <= selector.getEndRow())
            .sorted(Comparator.comparingInt(RowDim::getRow)).collect(Collectors.toList());
        // Columns with an empty value are dropped before grouping. As a result, a column with no
        // index breaks adjacency between its neighbours.
        List<ColIndex> cols = dto.getColIndexList().stream()
            .filter(c -> c.getCol() >= selector.getStartCol() && c.getCol() <= selector.getEndCol())
            .filter(c -> HRStringUtils.isNotEmpty(c.getColValue()))
            .sorted(Comparator.comparingInt(ColIndex::getCol)).collect(Collectors.toList());
        // Example: rows 3, 4 and 6 with the same group value give [3,4] and [6]. Rows 3 and 4 with
        // different group values give [3] and [4].
        List<List<RowDim>> rowParts = split(rows, (a, b) -> b.getRow() == a.getRow() + 1
            && Objects.equals(a.getGroupValue(), b.getGroupValue()));
        // Example: index columns 2, 3 and 5 give [2,3] and [5].
        List<List<ColIndex>> colParts = split(cols, (a, b) -> b.getCol() == a.getCol() + 1);
        Map<SpreadSelector, AutoAreaSettingDto> areas = new LinkedHashMap<>();
        // If either list is empty, no pairs exist and an empty map is returned.
        for (List<RowDim> rowPart : rowParts) {
            for (List<ColIndex> colPart : colParts) {
                // The area spans from the first to the last row of the row run and from the first
                // to the last column of the column run. For example, rows [3,4] with columns [2,3]
                // cover both rows across both columns.
                SpreadSelector area = new SpreadSelector(rowPart.get(0).getRow(), colPart.get(0).getCol(),
                    rowPart.get(rowPart.size() - 1).getRow(), colPart.get(colPart.size() - 1).getCol());
                // SerializationUtils.clone makes a deep copy, so each part has its own copy of the
                // remaining settings and the source dto is not changed.
                AutoAreaSettingDto part = SerializationUtils.clone(dto);
                part.setRowDims(rowPart);
                part.setColIndexList(colPart);
                part.setAreaPoint(area.getRect());
                // LinkedHashMap keeps the insertion order: by row run first, then by column run.
                areas.put(area, part);
            }
        }
        return areas;
    }

    private interface Joins<T> {
        boolean test(T prev, T next);
    }

    /** 把有序的项分成段：相邻两项相连时在同一段 */
    private static <T> List<List<T>> split(List<T> items, Joins<T> joins) {
        List<List<T>> parts = new ArrayList<>();
        for (T item : items) {
            List<T> last = parts.isEmpty() ? null : parts.get(parts.size() - 1);
            if (last != null && joins.test(last.get(last.size() - 1), item)) {
                last.add(item);
            } else {
                List<T> part = new ArrayList<>();
                part.add(item);
                parts.add(part);
            }
        }
        return parts;
    }
}
