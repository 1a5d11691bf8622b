/*
 * Relays the outcome of the OAID client's initialization task to its listener. A successful result
 * is cast to RequestOptions and passed on; a failure is logged and turned into an error result
 * with code 1004.
 */
package com.tapsdk.tapad;

/**
 * OAID 客户端初始化回调
 */
public final class OaidInitCallback implements MainThread.TaskCallback {
    public final OaidClient owner;
    public final OaidClient.OaidListener listener;

    public OaidInitCallback(OaidClient owner, OaidClient.OaidListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onSuccess(Object result) {
        listener.onResult((RequestOptions) result);
    }

    @Override
    public void onError(Exception e) {
        ErrorLogger.log(e, new StringBuilder("ExpOAIDClient 初始化任务执行失败: "));
        listener.onResult(OaidClient.createError(
            1004,
            "OAID client init interrupted"
        ));
    }
}
