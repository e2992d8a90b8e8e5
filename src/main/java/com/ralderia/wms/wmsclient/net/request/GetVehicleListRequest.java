/*
 * Fetches the full vehicle list with the session cookie and passes the response to
 * processResponse. Unlike the requests that return early on a missing callback, this one sends the
 * request without first checking the callback and checks it only when reporting a non-timeout I/O
 * error.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Vehicle;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetVehicleListRequest extends NetworkRequest<List<Vehicle>> {

    /*
     * объект запроса
     *
     * @param callback - callback
     * @param requestId - id запроса
    */
    public GetVehicleListRequest(NetworkCallback callback, String requestId){
        super(callback, requestId);
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<Vehicle>> response = api.getVehicleList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            }
            else if (getCallback() != null) {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
