/*
 * Holds names shared by server and client spread calls; each enum constant carries its parameter
 * name, read through k(), so INVOKEMETHOD.k() gives "method".
 */
package kd.sdk.sihc.soehrr.common.spread.properties;

/**
 * 前后端表格交互的参数名
 */
public final class SpreadProperties {

    private SpreadProperties() {
    }

    /**
     * 前端回传 json / 公式时的参数名
     */
    public enum GetSpreadJsonMethod {
        /** 回调的插件方法名 */
        INVOKEMETHOD("method");

        private final String k;

        GetSpreadJsonMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }
}
