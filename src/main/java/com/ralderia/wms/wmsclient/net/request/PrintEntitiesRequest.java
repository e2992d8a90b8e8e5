/*
 * Sends a list of print entities to the print service and passes the empty-bodied response to the
 * inherited processResponse. Unlike the server requests, it takes its API from getPrintInstance
 * and sends no session cookie.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.model.barcodeprint.PrintEntity;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class PrintEntitiesRequest extends NetworkRequest<Void> {
    private final List<PrintEntity> entities;

    public PrintEntitiesRequest(List<PrintEntity> entities, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.entities = entities;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getPrintInstance().getApi();
        try {
            // The list is posted as given. An empty list is still sent, because nothing here
            // checks its size.
            Response<Void> resp = api.printEntities(entities).execute();
            this.processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor is shut down. A SocketTimeoutException leads to restartApplication, and
            // every other I/O failure goes to the callback with status 500.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, this.requestId);
            }
        }

    }
}
