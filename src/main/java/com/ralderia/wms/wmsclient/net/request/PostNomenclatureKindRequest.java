/*
 * Posts a NomenclatureKind with the session cookie and hands the empty-payload ServerResponse to
 * processResponse. An IOException shuts down the inherited executor, and then either a timeout
 * restarts the application or the error goes to the callback with status 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.NomenclatureKind;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostNomenclatureKindRequest extends NetworkRequest<ServerResponse<Void>> {
    /**
     * Kind to store, sent as the request body in the state it holds when run() executes.
     */
    private final NomenclatureKind nomenclatureKind;

    public PostNomenclatureKindRequest(final NomenclatureKind nomenclatureKind,
                             final NetworkCallback callback,
                             final String requestId) {
        super(callback, requestId);
        this.nomenclatureKind = nomenclatureKind;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp = api.postNomenclatureKind(
                    RetrofitHelper.getInstance().getCookie(),
                    nomenclatureKind
            ).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // The status 500 is supplied by the code because no HTTP status exists for a
                // failed transport.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
