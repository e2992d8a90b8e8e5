/*
 * Confirms an invoice correction that is identified only by its UUID, sending the ID with the
 * session cookie to the server in a synchronous call. The response is passed to processResponse.
 * An IOException shuts down executor. It then either restarts the application on a timeout or
 * reports code 500 and requestId to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

/**
 * Подтвердить корректировку счет-фактуры документа отгрузки.
 */
public class ConfirmCorrectionDocOrderInvoiceRequest extends NetworkRequest<ServerResponse<Void>> {
    private final UUID correctionDocOrderInvoiceId;

    public ConfirmCorrectionDocOrderInvoiceRequest(UUID correctionDocOrderInvoiceId, NetworkCallback callback, String reqKey)
    {
        super(callback, reqKey);
        this.correctionDocOrderInvoiceId = correctionDocOrderInvoiceId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Only the UUID travels to the server; no correction data is sent with it.
            Response<ServerResponse<Void>> resp = api.confirmCorrectionDocOrderInvoice(RetrofitHelper.getInstance().getCookie(), correctionDocOrderInvoiceId).execute();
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
