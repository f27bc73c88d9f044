/*
 * Response envelope for the endpoints: newSuccess and newFaild each set rc and exactly one of ret
 * or err, so the other stays null. Callers such as the controller branch on rc against SUCCESS or
 * FAILD rather than inspecting ret.
 */
package com.valdanix.dto;

import lombok.Data;

/**
 * 接口统一返回结果：rc 为 0 表示成功，结果在 ret 中；rc 为 1 表示失败，原因在 err 中
 */
@Data
public class Result<T> {

    public static final int SUCCESS = 0;
    public static final int FAILD = 1;

    private int rc;

    private String err;

    private T ret;

    public static <T> Result<T> newSuccess() {
        return newSuccess(null);
    }

    public static <T> Result<T> newSuccess(T ret) {
        Result<T> result = new Result<>();
        result.setRc(SUCCESS);
        result.setRet(ret);
        return result;
    }

    public static <T> Result<T> newFaild(String err) {
        Result<T> result = new Result<>();
        result.setRc(FAILD);
        result.setErr(err);
        return result;
    }
}
