/*
 * Closes a shipment document's invoice by sending the DocOrderInvoice and the session cookie from
 * RetrofitHelper in a synchronous call. The response is handed to processResponse. On an
 * IOException, executor is shut down. A timeout then calls restartApplication, and any other I/O
 * error is reported to the callback as code 500 with requestId.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

/**
 * Завершить счет-фактуру документа отгрузки.
 */
public class CloseDocOrderInvoiceRequest extends NetworkRequest<ServerResponse<Void>> {

    /**
     * The invoice to close, fixed at construction; each instance sends it once, when run executes.
     */
    private final DocOrderInvoice invoice;

    /**
     * Конструктор.
     *
     * @param invoice  Счет-фактура для завершения
     * @param callback обратный вызов запроса
     * @param reqKey   ключ запроса
     */
    public CloseDocOrderInvoiceRequest(DocOrderInvoice invoice, NetworkCallback callback, String reqKey) {
        super(callback, reqKey);
        this.invoice = invoice;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<String>> resp = api.closeDocOrderInvoice(RetrofitHelper.getInstance().getCookie(), invoice).execute();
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
