/*
 * Prints a single weight label through the print service. The weight string is wrapped in a
 * one-element list of WeightLabel and the empty-bodied response goes to the inherited
 * processResponse. Without a callback, no label is sent.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.model.barcodeprint.WeightLabel;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class PrintWeightRequest extends NetworkRequest {

    /**
     * Kept as text and copied into the label unchanged. Nothing here parses or validates it.
     */
    private final String weight;

    public PrintWeightRequest(String weight, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.weight = weight;
    }
    @Override
    public void run() {
        // Returns before building or sending the label when there is no callback to notify.
        if (this.getCallback() == null) {
            return;
        }
        // Like the other labels, goes to the print service and sends no cookie.
        API api = RetrofitHelper.getPrintInstance().getApi();
        try {
            // The endpoint takes a list, so the one weight becomes a list of size one. For
            // example, "12.5" becomes [WeightLabel(weight "12.5")].
            List<WeightLabel> lst = new ArrayList<>();
            WeightLabel pw = new WeightLabel();
            pw.setWeight(weight);
            lst.add(pw);
            Response<Void> resp = api.printWeightRequest(lst).execute();
            this.processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor is shut down. A SocketTimeoutException restarts the application, and
            // other I/O errors go to the callback with status 500.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, this.requestId);
            }
        }
    }
}
