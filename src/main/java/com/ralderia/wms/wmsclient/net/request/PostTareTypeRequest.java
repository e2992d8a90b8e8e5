/*
 * Sends one tare type to the server and passes the Response to processResponse. run calls
 * postTareType synchronously with the current cookie. A timeout leads to restartApplication, and
 * any other IOException leads to responseError with code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostTareTypeRequest extends NetworkRequest<ServerResponse<Void>>{
    /**
     * The tare type posted as the request body.
     */
    private final TareType tareType;

    public PostTareTypeRequest(TareType tareType,NetworkCallback callback, String requestId) {
        super(callback,requestId);
        this.tareType = tareType;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> response = api.postTareType(RetrofitHelper.getInstance().
                    getCookie(),tareType).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            // Shutdown happens on both error paths, before the branch on exception type.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) restartApplication();
            else  getCallback().responseError(500,e , requestId);
        }
    }

}
