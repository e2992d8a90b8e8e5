/*
 * Deletes one nomenclature group on the server by its UUID. The id is fixed at construction, and
 * run sends it with the current session cookie in one blocking call. Any reply, success or HTTP
 * error, goes to processResponse, while transport failures are split into timeout and non-timeout
 * handling.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.NomenclatureGroup;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteNomenclatureGroupRequest extends NetworkRequest<NomenclatureGroup> {

    private final UUID nomenclatureGroupId;

    public DeleteNomenclatureGroupRequest(UUID nomenclatureGroupId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        // The id is stored unchecked; nothing here validates it before it is sent.
        this.nomenclatureGroupId = nomenclatureGroupId;
    }

    @Override
    public void run() {
        // An absent callback short-circuits the request, so no delete reaches the server.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp = api.deleteNomenclatureGroup(
                    RetrofitHelper.getInstance().getCookie(),
                    nomenclatureGroupId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A socket timeout is treated separately from other I/O errors: it triggers an
            // application restart instead of a 500 callback.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
