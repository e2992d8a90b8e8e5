/*
 * Deletes a correction document order invoice by UUID. run builds the call from the RetrofitHelper
 * singleton's API and cookie, executes it synchronously and hands the response to processResponse.
 * There is no callback check, and the request id passed to the constructor is the one sent back
 * with a reported error.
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

public class DeleteCorrectionDocOrderInvoiceRequest extends NetworkRequest<ServerResponse<Void>> {
    private final UUID correctionDocOrderInvoiceId;

    public DeleteCorrectionDocOrderInvoiceRequest(UUID correctionDocOrderInvoiceId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.correctionDocOrderInvoiceId = correctionDocOrderInvoiceId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        Response<ServerResponse<Void>> resp;
        try {
            resp =
                    api.deleteCorrectionDocOrderInvoice(
                            RetrofitHelper.getInstance().getCookie(),
                            correctionDocOrderInvoiceId
                    ).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A socket timeout bypasses the callback entirely and calls restartApplication; other
            // IOExceptions are reported with code 500, which is fixed here rather than read from a
            // server reply.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
