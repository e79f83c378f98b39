package kd.sihc.soehrr.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 项目常量
 */
public interface SoehrrProjectNameConstants {

    /** 列表上需要先选中数据的操作 */
    List<String> LIST_OP = Collections.unmodifiableList(Arrays.asList("delete", "publish", "enable", "disable",
        "submit", "unsubmit", "audit", "unaudit"));
}
