/*
 * Asks the server to cancel an invoice correction identified only by its UUID, sending the session
 * cookie held by RetrofitHelper. run blocks on the Retrofit call and hands the response to
 * processResponse. An I/O failure first calls shutdown on executor, then either restarts the
 * application on a timeout or reports code 500 to the callback with requestId.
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
 * Отменить корректировку счет-фактуры документа отгрузки.
 */
public class CancelCorrectionDocOrderInvoiceRequest  extends NetworkRequest<ServerResponse<Void>> {
    private final UUID correctionDocOrderInvoiceId;

    public CancelCorrectionDocOrderInvoiceRequest(UUID correctionDocOrderInvoiceId, NetworkCallback callback, String reqKey) {
        super(callback, reqKey);
        this.correctionDocOrderInvoiceId = correctionDocOrderInvoiceId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute blocks the current thread until the server answers or the call fails.
            Response<ServerResponse<Void>> resp = api.cancelCorrectionDocOrderInvoice(RetrofitHelper.getInstance().getCookie(), correctionDocOrderInvoiceId).execute();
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
