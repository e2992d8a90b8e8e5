/*
 * Sends a list of PrintPlaceLabel entries through the API obtained from
 * RetrofitHelper.getPrintInstance. Unlike the other requests, it attaches no session cookie. The
 * Response<Void> has no parsed body, so only its status and headers reach processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.model.PrintPlaceLabel;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class PrintPlaceRequest extends NetworkRequest<Void> {

    private final List<PrintPlaceLabel> labels;

    public PrintPlaceRequest(List<PrintPlaceLabel> labels, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        // labels is kept by reference, and an empty list is still posted because nothing here
        // checks its size.
        this.labels = labels;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getPrintInstance().getApi();
        try {
            Response<Void> resp = api.printPlaceRequest(labels).execute();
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
