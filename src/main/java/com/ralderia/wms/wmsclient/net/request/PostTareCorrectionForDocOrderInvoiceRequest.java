/*
 * Sends a tare correction tied to a document order invoice. run posts it with the cookie from the
 * RetrofitHelper singleton, blocks on execute(), and hands the Response to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TareCorrection;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostTareCorrectionForDocOrderInvoiceRequest extends NetworkRequest<ServerResponse<Void>> {
    /**
     * The correction sent as the request body; it is fixed for the life of the request.
     */
    private final TareCorrection tareCorrection;

    public PostTareCorrectionForDocOrderInvoiceRequest(TareCorrection tareCorrection, NetworkCallback callback, String requestId) {
        super(callback,requestId);
        this.tareCorrection = tareCorrection;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<String>> response = api.postTareCorrectionForDocOrderInvoice(RetrofitHelper.getInstance().getCookie(),
                   tareCorrection).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // On a timeout the callback is not called; restartApplication runs instead, and any
            // other IOException is reported as 500.
            if (e instanceof SocketTimeoutException) restartApplication();
            else  getCallback().responseError(500,e , requestId);
        }
    }

}
