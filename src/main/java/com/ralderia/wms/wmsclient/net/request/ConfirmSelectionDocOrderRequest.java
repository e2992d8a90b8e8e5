/*
 * Sends a document order through api.confirmSelectionDocOrder and hands the reply to
 * processResponse, all on the thread that runs this request. Only IOException is caught, so
 * unchecked exceptions escape run. A timeout restarts the application instead of notifying the
 * callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class ConfirmSelectionDocOrderRequest extends NetworkRequest<ServerResponse<Void>> {
    private final DocOrder docOrder;

    public ConfirmSelectionDocOrderRequest(DocOrder docOrder, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.docOrder = docOrder;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        Response<ServerResponse<String>> resp;
        try {
            resp =
                    api.confirmSelectionDocOrder(
                            RetrofitHelper.getInstance().getCookie(),
                            docOrder
                    ).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // The timeout test sits inside the IOException catch because SocketTimeoutException
            // subclasses it; a refused connection, for example, falls through and is reported with
            // the fixed code 500.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
