package kd.sihc.soehrr.business.domain.collecttask;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;

/**
 * 填报任务帮助类
 */
public class FillTaskHelper {

    /** 任务上保存的压缩工作簿 json */
    private static final String SPREAD_JSON_FIELD = "trepcontent_tag";

    /**
     * 任务各工作表（报表模板编码）的名称，按工作表顺序
     */
    public static List<String> getOrderSheetNames(IFormView view) {
        return getOrderSheetNames(view.getModel());
    }

    /**
     * 任务各工作表（报表模板编码）的名称，按工作表顺序；任务没有保存工作簿时为空
     */
    public static List<String> getOrderSheetNames(IDataModel model) {
        String json = (String) model.getValue(SPREAD_JSON_FIELD);
        return SpreadJsonHelper.getSheetNameList(SpreadJsonHelper.getSpreadJsonByUncompress(json));
    }
}
