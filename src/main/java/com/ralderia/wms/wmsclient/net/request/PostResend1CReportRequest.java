/*
 * Asks the server to resend an Exchange1CReport: the report and session cookie go to the API, and
 * the plain String response is passed to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Exchange1CReport;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostResend1CReportRequest extends NetworkRequest<String> {
    /**
     * Unlike the other request fields here, this one is not final, though only the constructor
     * assigns it.
     */
    private Exchange1CReport report;

    public PostResend1CReportRequest(Exchange1CReport report, NetworkCallback callback, String requestId)
    {
        super(callback, requestId);
        this.report = report;
    }

    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        // Declared outside the try and initialised to null, but only read inside it, after
        // execute() has returned.
        Response<String> resp = null;
        try {
            resp = api.postPostResend1CReportRequest(RetrofitHelper.getInstance().getCookie(), report).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
