/*
 * Serializable holder for a spreadsheet front-end callback: the method name, its argument, a
 * custom argument and the data sent by the page, set and read through plain accessors.
 */
package kd.sihc.soehrr.common.spread;

import java.io.Serializable;

/**
 * 前端表格回调插件的参数：方法名、参数、自定义参数及前端传来的数据
 */
public class SpreadCBackParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String methodName;

    private String arg;

    private String cusArg;

    /**
     * Marked transient, so Java serialization skips it: after a serialize and deserialize round
     * trip it is null while the three strings survive.
     */
    private transient Object spreadParam;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getArg() {
        return arg;
    }

    public void setArg(String arg) {
        this.arg = arg;
    }

    public String getCusArg() {
        return cusArg;
    }

    public void setCusArg(String cusArg) {
        this.cusArg = cusArg;
    }

    public Object getSpreadParam() {
        return spreadParam;
    }

    public void setSpreadParam(Object spreadParam) {
        this.spreadParam = spreadParam;
    }
}
