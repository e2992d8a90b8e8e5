/*
 * Sends one PrintEntity to the print API synchronously when run, and passes the reply to the
 * inherited processResponse. On an I/O failure it shuts down the inherited executor and reports
 * error 500 to the callback with the same requestId.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.model.barcodeprint.PrintEntity;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;

import retrofit2.Response;

public class PrintEntityRequest extends NetworkRequest<Void> {
    private final PrintEntity entity;

    public PrintEntityRequest(PrintEntity entity, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.entity = entity;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getPrintInstance().getApi();
        Response<Void> resp;
        try {
            // execute() blocks the running thread until a reply arrives or the call throws
            // IOException.
            resp = api.printEntity(entity).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // 500 is fixed here rather than taken from a server, because no response was received.
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }

}
