/*
 * Filters a batch cell update in a fill task before it is applied. Cells that fall in
 * total-summary, calculation or lock areas are removed from the posted values, a tip is shown when
 * any were removed, and the whole update is cancelled when nothing is left. The area list comes
 * from the cache for the sheet's invoker, and each posted value is tested by its "r" and "c" keys
 * against every locked area.
 */
package kd.sihc.soehrr.business.listener.filltask;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyListener;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

/**
 * 填报任务批量修改单元格前：罗列汇总区、计算区和锁定区的单元格不可填报，这些值不写入（全部不可写时取消本次修改）
 */
public class FillTaskUpdCellListener implements NotifyListener {

    /**
     * These are the area types whose cells users may not fill; cells in any other area type stay
     * writable.
     */
    private static final Set<AreaSettingEnum> LOCKED = EnumSet.of(AreaSettingEnum.TOTAL_SUMMARY, AreaSettingEnum.CAL,
        AreaSettingEnum.LOCK);

    private final SpreadModelParam param;

    public FillTaskUpdCellListener(SpreadModelParam param) {
        this.param = param;
    }

    @Override
    public void doNotify(NotifyEvent event) {
        // Events from other sources or carrying other payloads are ignored, so the listener does
        // nothing for them.
        if (!(event.getSource() instanceof SheetManager) || !(event.getParam() instanceof SpreadPostDataInfo)) {
            return;
        }
        SheetManager sheetManager = (SheetManager) event.getSource();
        List<SpreadSelector> locked = RepCacheService.ins().getAreas(sheetManager.getInvoker()).stream()
            .filter(area -> LOCKED.contains(area.getAreaSetting())).map(area -> area.convert2Selector())
            .collect(Collectors.toList());
        List<? extends Map<String, Object>> values = ((SpreadPostDataInfo) event.getParam()).getValues();
        // removeIf edits the list returned by getValues in place; a value with a missing "r" or
        // "c" fails with a NullPointerException when it is unboxed for in.
        boolean removed = values.removeIf(v -> locked.stream().anyMatch(s -> in(s, (Integer) v.get("r"), (Integer) v.get("c"))));
        if (removed) {
            param.getView().showTipNotification(
                ResManager.loadKDString("罗列汇总区、计算区和锁定区不允许填报。", "FillTaskUpdCellListener_0", "sihc-soehrr-business"));
        }
        // This also cancels when the posted list arrived empty, not only when everything was
        // filtered out.
        if (values.isEmpty()) {
            event.setCancel(true);
        }
    }

    /**
     * Bounds are inclusive on both ends, so a selector over rows 2–4 and columns 1–3 contains
     * (4,3) but not (5,3).
     */
    private static boolean in(SpreadSelector s, int row, int col) {
        return row >= s.getStartRow() && row <= s.getEndRow() && col >= s.getStartCol() && col <= s.getEndCol();
    }
}
