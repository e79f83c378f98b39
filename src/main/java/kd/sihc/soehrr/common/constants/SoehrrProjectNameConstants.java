package kd.sihc.soehrr.common.constants;

import java.util.Collections;
import java.util.List;

import com.google.common.collect.Lists;

/**
 * 工程常量
 */
public final class SoehrrProjectNameConstants {

    /** 列表上须先选中数据才能执行的操作 */
    public static final List<String> LIST_OP = Collections.unmodifiableList(
        Lists.newArrayList("submit", "unsubmit", "audit", "unaudit", "delete", "enable", "disable"));

    private SoehrrProjectNameConstants() {
    }
}
