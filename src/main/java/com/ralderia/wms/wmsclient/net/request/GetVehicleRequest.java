/*
 * Loads one vehicle by id in a single blocking call and hands the response to processResponse;
 * transport failures end in an application restart on timeout or in a code 500 report to the
 * callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Vehicle;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetVehicleRequest extends NetworkRequest<Vehicle> {
    /**
     * Vehicle to fetch, passed unchanged to api.getVehicle; it is the first constructor argument
     * even though the constructor comment does not list it.
     */
    private final UUID vehicleId;

    /*
     * объект запроса
     *
     * @param callback - callback
     * @param requestId - id запроса
     */
    public GetVehicleRequest(UUID vehicleId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.vehicleId = vehicleId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;      //вышел раньше, чем выполнился запрос

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<Vehicle> response = api.getVehicle(RetrofitHelper.getInstance().getCookie(), vehicleId).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A timeout skips the callback entirely; restartApplication is the only reaction.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            }
            else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
