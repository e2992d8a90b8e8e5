package com.ralderia.wms.wmsclient.net;

/**
 * Receives the outcome of a request. reqKey tells which request finished.
 */
public interface NetworkCallback<T> {
    public void responseDone(T data, String reqKey);
    public void responseError(int code, Exception e, String reqKey);
}
