/*
 * Fetches one control list by the id given at construction through a blocking Retrofit call
 * carrying the session cookie, and passes the result to processResponse. Without a callback
 * nothing is sent; with one, a timeout restarts the application and other I/O errors are reported
 * as 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ControlList;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetControlListRequest extends NetworkRequest<ControlList> {
    /**
     * Identifies the control list to fetch and is sent unchanged on every run.
     */
    private final UUID controlListId;

    public GetControlListRequest( UUID controlListId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.controlListId = controlListId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() runs on the calling thread, so whatever runs this task waits for the
            // server reply.
            Response<ControlList> response =
                    api.getControlList(RetrofitHelper.getInstance().getCookie(), controlListId).execute();
            processResponse(response);
        } catch (IOException ex) {
            ex.printStackTrace();
            // The executor is shut down first on any IOException.
            executor.shutdown();

            if(ex instanceof SocketTimeoutException)
            {
                restartApplication();
            }
            else {
                getCallback().responseError(500, ex, requestId);
            }
        }
    }
}
