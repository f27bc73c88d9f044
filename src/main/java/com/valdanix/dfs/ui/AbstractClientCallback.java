/*
 * Shared failure Result with rc 1 and a fixed message, for subclasses to return.
 */
package com.valdanix.dfs.ui;

import com.valdanix.dto.Result;

/**
 * 远程调用失败时的统一返回
 */
public abstract class AbstractClientCallback {

    @SuppressWarnings("rawtypes")
    protected final Result callbackResult = Result.newFaild("服务调用失败，请稍后重试");
}
