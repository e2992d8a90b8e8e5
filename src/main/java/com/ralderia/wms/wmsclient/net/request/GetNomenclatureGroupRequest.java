/*
 * Fetches one nomenclature group identified by the UUID supplied at construction. run returns
 * early without a callback. Otherwise it sends the ID with the session cookie and hands the
 * response to processResponse. On an I/O error it shuts the executor down, then restarts on a
 * timeout or reports code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.NomenclatureGroup;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetNomenclatureGroupRequest extends NetworkRequest<NomenclatureGroup> {

    /**
     * Identifier of the group to load, passed unchanged to the API call.
     */
    private final UUID nomenclatureGroupId;

    public GetNomenclatureGroupRequest(UUID nomenclatureGroupId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.nomenclatureGroupId = nomenclatureGroupId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<NomenclatureGroup> response = api.getNomenclatureGroup(RetrofitHelper.getInstance().getCookie(), nomenclatureGroupId).execute();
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
