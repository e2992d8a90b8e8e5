/*
 * Posts a NomenclatureGroup with the session cookie and forwards the ServerResponse, which has no
 * payload, to the common handling in NetworkRequest. If the call throws an IOException, the
 * inherited executor is shut down, and then either the application restarts after a socket timeout
 * or the callback receives status 500 with the exception and the requestId.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.NomenclatureGroup;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostNomenclatureGroupRequest extends NetworkRequest<ServerResponse<Void>> {
    /**
     * Group to save, captured by reference and serialized when run() sends it.
     */
    private final NomenclatureGroup nomenclatureGroup;

    public PostNomenclatureGroupRequest(final NomenclatureGroup nomenclatureGroup,
                           final NetworkCallback callback,
                           final String requestId) {
        super(callback, requestId);
        this.nomenclatureGroup = nomenclatureGroup;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp = api.postNomenclatureGroup(
                    RetrofitHelper.getInstance().getCookie(),
                    nomenclatureGroup
            ).execute();

            // Reached for every HTTP response, successful or not, because execute() throws only on
            // transport failures.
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
