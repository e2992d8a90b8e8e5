/*
 * Fetches one delivery type by a string id and passes the response to processResponse. run returns
 * early without a callback; otherwise it blocks on execute with the cookie from RetrofitHelper. On
 * an IOException the shared executor is shut down, and then either the application restarts after
 * a timeout or the callback gets error 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DeliveryType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class GetDeliveryTypeRequest extends NetworkRequest<DeliveryType> {
    private final String typeId;

    public GetDeliveryTypeRequest(String typeId, NetworkCallback callback, String tag) {
        super(callback, tag);
        // The id is a String rather than a UUID and is handed to the API call as it is.
        this.typeId = typeId;
    }

    @Override
    public void run() {
        if (this.getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<DeliveryType> resp = api.getDeliveryType(RetrofitHelper.getInstance().getCookie(), typeId).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Завершаем все потоки
            executor.shutdown();
            // При превышении времени ожидания перезапускаем приложение
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // Reached for every IOException other than a SocketTimeoutException, after the
                // executor has already been shut down.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
