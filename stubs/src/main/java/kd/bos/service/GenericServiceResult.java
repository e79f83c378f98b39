// Stand-in for the host platform's generic service result.
package kd.bos.service;

import java.io.Serializable;

public class GenericServiceResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String code;
    private final String message;
    private final T data;

    public GenericServiceResult(String code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return ResultCodeEnum.SUCCESS.getCode().equals(code);
    }
}
