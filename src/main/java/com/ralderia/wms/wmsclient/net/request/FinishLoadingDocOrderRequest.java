/*
 * Finishes a loading task by sending the whole DocOrder to the server in one blocking call. The
 * ServerResponse<String> reply goes to the inherited processResponse. An IOException shuts the
 * inherited executor down, then restarts the application on a timeout or reports code 500 to the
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

public class FinishLoadingDocOrderRequest extends NetworkRequest<ServerResponse<Void>> {
    private final DocOrder docOrder;

    /**
     * Завершение задания на погрузку/разгрузку.
     * @param docOrder Документ на отгрузку/отбор
     */
    public FinishLoadingDocOrderRequest(DocOrder docOrder, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.docOrder = docOrder;
    }

    @Override
    public void run()
    {
        API api = RetrofitHelper.getInstance().getApi();

        try {
            // The document object itself is sent, not only its id, so the server receives its
            // fields as they are when run() executes.
            Response<ServerResponse<String>> resp =
                    api.finishLoadingDocOrder(
                        RetrofitHelper.getInstance().getCookie(), this.docOrder
                    ).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) restartApplication();
            else getCallback().responseError(500, e, requestId);
        }
    }
}
