/*
 * Cancels a tare correction on the server by posting the CorrectionTare together with the session
 * cookie from RetrofitHelper. run performs the whole exchange in one blocking call and passes the
 * result to processResponse. I/O errors shut down executor, then split into a timeout branch that
 * restarts the application and a branch that reports code 500 through the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.CorrectionTare;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

/**
 * Holds one CorrectionTare to cancel; each instance runs a single request.
 */
public class CancelCorrectionTareRequest extends NetworkRequest<ServerResponse<Void>> {

    private final CorrectionTare correctionTare;

    /**
     * Конструктор.
     *
     * @param correctionTare корректировка тары
     * @param callback       обратный вызов запроса
     * @param reqKey         ключ запроса
     */
    public CancelCorrectionTareRequest(CorrectionTare correctionTare, NetworkCallback callback, String reqKey) {
        super(callback, reqKey);
        this.correctionTare = correctionTare;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<String>> resp = api.cancelCorrectionTare(RetrofitHelper.getInstance().getCookie(), correctionTare).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // shutdown comes before the timeout check, so it happens on both error branches.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
