/*
 * Fetches the workflows available for one order type within one warehouse and hands the response
 * to processResponse. Both parameters are stored at construction and sent together in a single
 * blocking call with the current cookie; I/O failures end in a restart on timeout or a code 500
 * error callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Workflow;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

/**
 * список бизнес-процессов для переданного типа заказа
 */
public class GetWorkflowListForDocOrderTypeRequest extends NetworkRequest<List<Workflow>> {
    /**
     * Order type id kept as a String, unlike the UUID warehouse id; package-visible and not final,
     * so code in this package can change it before run() executes.
     */
    String docOrderTypeId;
    private final UUID warehouseId;

    /*
     * объект запроса
     *
     * @param callback - callback
     * @param requestId - id запроса
    */
    public GetWorkflowListForDocOrderTypeRequest(String docOrderTypeId, UUID warehouseId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.docOrderTypeId = docOrderTypeId;
        this.warehouseId = warehouseId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;      //вышел раньше, чем выполнился запрос

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<Workflow>> response = api.getWorkflowListForDocOrderType(
                    RetrofitHelper.getInstance().getCookie(), docOrderTypeId, warehouseId).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            }
            else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
