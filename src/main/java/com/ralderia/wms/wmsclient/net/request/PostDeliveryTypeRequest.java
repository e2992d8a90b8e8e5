/*
 * Saves one delivery type by posting it with the RetrofitHelper cookie and blocking for a
 * ServerResponse without payload. The reply goes to processResponse; an IOException shuts down the
 * executor, calls restartApplication on a timeout, and otherwise calls responseError with code
 * 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DeliveryType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

/**
 * Saves one delivery type.
 */
public class PostDeliveryTypeRequest extends NetworkRequest<ServerResponse<Void>> {
    /**
     * Delivery type passed to the save call as given.
     */
    private final DeliveryType deliveryType;

    public PostDeliveryTypeRequest(DeliveryType deliveryType, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.deliveryType = deliveryType;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> response = api.postDeliveryType(RetrofitHelper.getInstance().getCookie(),
                    deliveryType).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // Passes back the requestId given to the constructor.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
