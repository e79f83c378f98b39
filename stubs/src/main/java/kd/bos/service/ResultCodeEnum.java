// Stand-in for the host platform's service result codes.
package kd.bos.service;

public enum ResultCodeEnum {
    SUCCESS("0"), CLASS_NOT_FOUND_EXCEPTION("10001"), UNKNOWN_ERROR("99999");

    private final String code;

    ResultCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
