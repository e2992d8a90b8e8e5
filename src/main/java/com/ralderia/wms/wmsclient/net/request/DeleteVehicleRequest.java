/*
 * Deletes one vehicle on the server by its UUID in a blocking call and passes the HTTP response to
 * the inherited processResponse. An IOException shuts the inherited executor down, then restarts
 * the application on a timeout or reports code 500 to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Vehicle;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteVehicleRequest extends NetworkRequest<Vehicle> {
    private final UUID vehicleId;

    public DeleteVehicleRequest(UUID vehicleId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.vehicleId = vehicleId;
    }

    @Override
    public void run()
    {
        // When no callback is set, run() returns at once, so the vehicle is not deleted and
        // nothing is reported.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<ServerResponse<Void>> resp =
                    api.deleteVehicle(
                            RetrofitHelper.getInstance().getCookie(), this.vehicleId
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
