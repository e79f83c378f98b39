/*
 * Builds a QFilter that matches records whose "number" field equals the given code.
 */
package kd.sdk.sihc.soehrr.common.util;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 常用过滤条件
 */
public final class HrrQfilterUtils {

    private HrrQfilterUtils() {
    }

    /**
     * 编码等于
     */
    public static QFilter eqNumber(String number) {
        return new QFilter("number", QCP.equals, number);
    }
}
