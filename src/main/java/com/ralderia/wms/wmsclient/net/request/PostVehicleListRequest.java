/*
 * Fetches a filtered list of vehicles through postVehicleFilteredList and forwards the typed
 * Response to processResponse. The filter, callback and requestId are fixed at construction. The
 * API and cookie are read from the RetrofitHelper singleton only when run is invoked.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Vehicle;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostVehicleListRequest extends NetworkRequest<FilteredTableResponse<Vehicle>> {
    private final FilteredTableRequest params;

    public PostVehicleListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<FilteredTableResponse<Vehicle>> response = api.postVehicleFilteredList(RetrofitHelper.getInstance().getCookie(),
                   params).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A timeout leads to restartApplication without calling the callback. Any other
            // IOException is reported as code 500, together with the exception and requestId.
            if (e instanceof SocketTimeoutException) restartApplication();
            else  getCallback().responseError(500,e , requestId);
        }
    }

}
