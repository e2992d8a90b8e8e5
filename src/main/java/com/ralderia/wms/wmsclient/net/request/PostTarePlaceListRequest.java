/*
 * Requests a filtered list of tare places and forwards the reply to processResponse. The flow
 * matches the other list requests: the API and cookie come from the singleton, the call blocks on
 * execute(), and the catch separates socket timeouts from other IOExceptions.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.TarePlace;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostTarePlaceListRequest extends NetworkRequest<FilteredTableResponse<TarePlace>>{
    private final FilteredTableRequest params;

    public PostTarePlaceListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback,requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Non-2xx answers come back as a Response rather than as an exception, so they are not
            // reported as 500 here.
            Response<FilteredTableResponse<TarePlace>> response = api.postTarePlaceList(RetrofitHelper.getInstance().getCookie(),
                   params).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) restartApplication();
            else  getCallback().responseError(500,e , requestId);
        }
    }

}
