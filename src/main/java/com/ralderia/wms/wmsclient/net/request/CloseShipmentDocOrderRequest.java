/*
 * Closes loading of a shipment document by posting its DocOrder, together with the stored session
 * cookie, to the shipment-close endpoint. The blocking call's response goes to processResponse. On
 * an IOException, executor is shut down first. A socket timeout then leads to restartApplication,
 * while other I/O errors are reported through the callback as code 500 with requestId.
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

/**
 * Завершить загрузку документа отгрузки.
 */
public class CloseShipmentDocOrderRequest extends NetworkRequest<ServerResponse<Void>> {
    private final DocOrder docOrder;

    /**
     * Конструктор
     * @param docOrder документ для завершения
     * @param callback обратный вызов метода
     * @param reqKey   ключ запроса
     */

    public CloseShipmentDocOrderRequest(DocOrder docOrder, NetworkCallback callback, String reqKey)
    {
        super(callback, reqKey);
        this.docOrder = docOrder;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The cookie is read from the shared RetrofitHelper at call time, so the latest value
            // set by an AuthRequest is used.
            Response<ServerResponse<String>> resp = api.closeShipmentDocOrder(RetrofitHelper.getInstance().getCookie(), docOrder).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
