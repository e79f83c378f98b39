/*
 * Before the selection changes on the report page, checks the selection's start cell against the
 * areas cached for the sheet's invoker, and asks the front end to highlight the first area that
 * contains it. Only the top-left cell is tested, so a multi-cell selection is judged by its anchor
 * alone. At most one highlight call is made per event, and if no area contains the cell nothing is
 * sent.
 */
package kd.sihc.soehrr.business.listener;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyListener;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplFormHelper;

/**
 * 报表页选中单元格前：选中的单元格在报表区域内时，前端高亮整个区域
 */
public class BeforeSelectHighlightListener implements NotifyListener {

    private final IFormView view;

    private final String spreadKey;

    public BeforeSelectHighlightListener(IFormView view, String spreadKey) {
        this.view = view;
        this.spreadKey = spreadKey;
    }

    @Override
    public void doNotify(NotifyEvent event) {
        SpreadSelector selector = (SpreadSelector) event.getParam();
        // A one-cell selector built from the start row and column; selecting rows 3–7 and columns
        // 2–4 tests only (3,2).
        SpreadSelector cell = new SpreadSelector(selector.getStartRow(), selector.getStartCol(), selector.getStartRow(),
            selector.getStartCol());
        for (AreaSettingDto area : RepCacheService.ins().getAreas(((SheetManager) event.getSource()).getInvoker())) {
            SpreadSelector range = area.convert2Selector();
            if (RptTplFormHelper.intersects(range, cell)) {
                view.getService(IClientViewProxy.class).invokeControlMethod(spreadKey, "highlight",
                    SpreadCommandHelper.getRangeMap(range));
                // Stopping at the first hit means overlapping areas never send several highlights,
                // and the order of areas in the cache decides which one wins.
                return;
            }
        }
    }
}
