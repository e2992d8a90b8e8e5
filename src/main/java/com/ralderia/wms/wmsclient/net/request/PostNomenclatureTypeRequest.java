/*
 * Posts a NomenclatureType with the session cookie and passes the ServerResponse, which carries no
 * payload, to processResponse. On an IOException the executor is shut down first, then a timeout
 * restarts the application and any other failure is reported to the callback as status 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.NomenclatureType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostNomenclatureTypeRequest extends NetworkRequest<ServerResponse<Void>> {
    /**
     * Type object to save, held by reference from construction until run() sends it.
     */
    private final NomenclatureType nomenclatureType;

    public PostNomenclatureTypeRequest(final NomenclatureType nomenclatureType,
                             final NetworkCallback callback,
                             final String requestId) {
        super(callback, requestId);
        this.nomenclatureType = nomenclatureType;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp = api.postNomenclatureType(
                    RetrofitHelper.getInstance().getCookie(),
                    nomenclatureType
            ).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                // Only a socket timeout restarts the application; a DNS or connection error takes
                // the callback branch.
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
