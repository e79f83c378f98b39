/*
 * Locks every sheet of the spreadsheet control on a fill-task view once the form's data has been
 * bound, and leaves the spreadsheet callback empty.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

/**
 * 填报任务查看页面插件。
 *
 */
public class FillTaskViewPlugin extends SihcSpreadBasePlugin {

    @Override
    public void spreadCallBack(SpreadCBackParam param) {
        // UI加载完毕后的动作
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Only the number of ordered sheet names is used here: it sets how many sheet indexes get
        // locked.
        List<String> orderSheetNames = FillTaskHelper.getOrderSheetNames(this.getModel());
        // Builds the indexes 0 to n-1, one per sheet name. Three names give [0, 1, 2] and no names
        // give an empty list. The map below passes this list under the key "si" to
        // invokeLockSheetMethod.
        List<Integer> indexNums = IntStream.range(0, orderSheetNames.size()).boxed()
            .collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(orderSheetNames.size())));
        // 锁定全部页签
        Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", indexNums);
        // Runs after super.afterBindData, so the sheets are locked once data is bound.
        SpreadClientInvoker.invokeLockSheetMethod(getCliViProxy(), getSpreadKey(), lockSheetMap);
    }
}
