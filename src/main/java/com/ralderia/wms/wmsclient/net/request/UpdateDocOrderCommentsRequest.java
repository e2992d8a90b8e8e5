/*
 * Sends a DocOrder to the server to update its comments, synchronously inside run() with the
 * session cookie. Replies of any HTTP status go to processResponse as a ServerResponse<Void> with
 * no payload.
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

public class UpdateDocOrderCommentsRequest extends NetworkRequest<ServerResponse<Void>> {
    private final DocOrder docOrder;

    public UpdateDocOrderCommentsRequest(DocOrder docOrder, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.docOrder = docOrder;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The whole DocOrder is passed to the API call, not only its comments.
            Response<ServerResponse<Void>> resp = api.updateDocOrderComments(RetrofitHelper.getInstance().getCookie(), docOrder).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // SocketTimeoutException is an IOException subtype, so it is checked here and sent to
            // restartApplication. Other I/O failures report code 500 to the callback.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
