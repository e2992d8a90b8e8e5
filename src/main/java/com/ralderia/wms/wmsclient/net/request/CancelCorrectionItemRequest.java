/*
 * Sends a CorrectionItem to the server to cancel that item correction, authenticated by the cookie
 * from the shared RetrofitHelper. The call runs synchronously inside run, and its response goes to
 * processResponse. On an IOException the executor is shut down first. A SocketTimeoutException
 * then leads to restartApplication, while any other I/O error reaches the callback as code 500
 * tagged with requestId.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.CorrectionItem;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

/**
 * Запрос отмены корректировки товара
 */
public class CancelCorrectionItemRequest extends NetworkRequest<ServerResponse<Void>> {

    private final CorrectionItem correctionItem;

    /**
     * Конструктор.
     *
     * @param correctionItem корректировка товара
     * @param callback       обратный вызов запроса
     * @param reqKey         ключ запроса
     */
    public CancelCorrectionItemRequest(CorrectionItem correctionItem, NetworkCallback callback, String reqKey) {
        super(callback, reqKey);
        this.correctionItem = correctionItem;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The cookie is read when run executes, not at construction, so a cookie stored by an
            // AuthRequest in between is the one sent.
            Response<ServerResponse<String>> resp = api.cancelCorrectionItem(RetrofitHelper.getInstance().getCookie(), correctionItem).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
