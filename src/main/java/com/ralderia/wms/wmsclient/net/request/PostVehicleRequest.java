/*
 * Posts one vehicle to the server and hands the Retrofit response to the inherited
 * processResponse. The call carries the session cookie from the shared RetrofitHelper instance.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Vehicle;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostVehicleRequest extends NetworkRequest<ServerResponse<Void>> {
    private final Vehicle vehicle;

    public PostVehicleRequest(Vehicle vehicle, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.vehicle = vehicle;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() is Retrofit's synchronous call, so this thread waits for the whole reply
            // before processResponse sees it.
            Response<ServerResponse<Void>> resp = api.postVehicle(RetrofitHelper.getInstance().getCookie(), vehicle).execute();
            this.processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The inherited executor is shut down before anything else. A SocketTimeoutException
            // goes to restartApplication, and any other I/O failure reaches the callback as status
            // 500, tagged with requestId.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, this.requestId);
            }
        }

    }
}
