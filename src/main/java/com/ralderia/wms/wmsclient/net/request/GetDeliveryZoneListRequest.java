/*
 * Loads the list of all delivery zones, needing no parameters, and hands the Retrofit response to
 * processResponse. The call blocks inside run with the cookie from RetrofitHelper. A failed
 * transfer shuts down the shared executor and then restarts the application on a timeout or
 * reports code 500 otherwise.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetDeliveryZoneListRequest extends NetworkRequest<List<DeliveryZone>> {
    public GetDeliveryZoneListRequest(NetworkCallback callback, String tag) {
        super(callback, tag);
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<List<DeliveryZone>> resp = api.getDeliveryZoneList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Завершаем все потоки
            executor.shutdown();
            // При превышении времени ожидания перезапускаем приложение
            if (e instanceof SocketTimeoutException) {
                // A timeout ends in a restart with no callback; for instance, an
                // UnknownHostException instead falls to the else branch and is reported as 500.
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
