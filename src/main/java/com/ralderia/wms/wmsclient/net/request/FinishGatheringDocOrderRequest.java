/*
 * Finishes a gathering task by sending the whole DocOrder plus the addGathering flag to the server
 * in one blocking call. The ServerResponse<String> reply goes to the inherited processResponse. An
 * IOException shuts the inherited executor down, then restarts the application on a timeout or
 * reports code 500 to the callback.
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

public class FinishGatheringDocOrderRequest extends NetworkRequest<ServerResponse<Void>> {
    private final DocOrder docOrder;
    /**
     * This flag is forwarded unchanged as the third argument of finishGatheringDocOrder, and
     * nothing else here reads it.
     */
    private final boolean addGathering;

    /**
     * Завершение задания на отбор/сбор/комплектацию.
     * @param docOrder Документ на отгрузку/отбор
     * @param addGathering true when the user confirmed an additional gathering
     */
    public FinishGatheringDocOrderRequest(DocOrder docOrder, boolean addGathering, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.docOrder = docOrder;
        this.addGathering = addGathering;
    }

    @Override
    public void run()
    {
        API api = RetrofitHelper.getInstance().getApi();

        try {
            // execute() blocks the current thread until the server replies. HTTP error statuses
            // still return a Response rather than throwing.
            Response<ServerResponse<String>> resp =
                    api.finishGatheringDocOrder(
                        RetrofitHelper.getInstance().getCookie(), this.docOrder, addGathering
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
