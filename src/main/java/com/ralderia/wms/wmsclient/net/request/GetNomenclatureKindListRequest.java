/*
 * Retrieves a list of nomenclature kinds via getNomenclatureKindList, blocking the executing
 * thread until the server responds. A Response, even one with an error status, goes to
 * processResponse; an IOException is logged and handled below.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.NomenclatureKind;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetNomenclatureKindListRequest extends NetworkRequest<List<NomenclatureKind>> {

    public GetNomenclatureKindListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<NomenclatureKind>> response = api.getNomenclatureKindList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(response);
        } catch (IOException e) {
            // The trace is printed first, so every failure is logged whichever branch follows.
            e.printStackTrace();
            executor.shutdown();
            // Timeouts restart the application; every other IOException is reported as 500.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
