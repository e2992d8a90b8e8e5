/*
 * Posts a ModelMetaData object with the session cookie and forwards the resulting ServerResponse,
 * which has no payload, to processResponse. The request holds no state besides the posted object
 * and what NetworkRequest keeps.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostModelMetaDataRequest extends NetworkRequest<ServerResponse<Void>> {
    /**
     * Metadata to store, captured at construction and serialized only when run() executes.
     */
    private final ModelMetaData modelMetaData;

    public PostModelMetaDataRequest(final ModelMetaData modelMetaData,
                             final NetworkCallback callback,
                             final String requestId) {
        super(callback, requestId);
        this.modelMetaData = modelMetaData;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp = api.postModelMetaData(
                    RetrofitHelper.getInstance().getCookie(),
                    modelMetaData
            ).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Stopping the executor happens on both failure paths, before the choice between
            // restart and error callback.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // 500 is reported for any non-timeout I/O error, whether or not the server was
                // reached.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
