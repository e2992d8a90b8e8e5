package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.net.NetworkCallback;

/**
 * Базовая реализация метода запроса на сервер.
 */
public abstract class BaseRequest<T> implements Runnable {

    /**
     * May be null; subclasses that check it simply skip notification when none was given.
     */
    private final NetworkCallback<T> callback;

    /**
     * Конструктор.
     *
     * @param callback обработчик делегата метода
     */
    public BaseRequest(NetworkCallback<T> callback) {
        this.callback = callback;
    }

    /** Возвращает обработчик делегата метода. */
    public NetworkCallback<T> getCallback() {
        return callback;
    }

}
