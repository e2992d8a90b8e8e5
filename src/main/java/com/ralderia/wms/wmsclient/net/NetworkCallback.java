package com.ralderia.wms.wmsclient.net;

/**
 * Receives the outcome of a request. reqKey tells which request finished. An error may be handed
 * on as an Exception or as its message; each form reaches the one that the callback implements.
 */
public interface NetworkCallback<T> {
    public void responseDone(T data, String reqKey);
    public default void responseError(int code, Exception e, String reqKey) {
        responseError(code, e.getMessage(), reqKey);
    }
    public default void responseError(int code, String message, String reqKey) {
        responseError(code, new Exception(message), reqKey);
    }
}
