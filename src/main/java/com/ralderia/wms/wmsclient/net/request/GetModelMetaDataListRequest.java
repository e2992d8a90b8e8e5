/*
 * Retrieves the list of model metadata entries in one blocking call on the thread that runs this
 * request. The cookie is read from RetrofitHelper when run executes, not at construction, so the
 * session current at execution time is sent.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetModelMetaDataListRequest extends NetworkRequest<List<ModelMetaData>> {

    public GetModelMetaDataListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Only transport failures throw here; an HTTP error status still yields a Response,
            // which goes to processResponse.
            Response<List<ModelMetaData>> response = api.getModelMetaDataList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(response);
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
