/*
 * Fetches storage places matching storage area and type identifiers, sent as strings, plus one
 * product UUID, and hands the reply to the inherited processResponse. A timeout leads to an
 * application restart, and any other connection failure goes to the callback's responseError.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetStoragePlaceAreaTypeProductListRequest extends NetworkRequest<List<ClientStoragePlace>> {
    private final String storageAreasId;
    private final String typesId;
    /**
     * Unlike the two string filters, the product is sent as a UUID, so callers must already hold
     * the parsed identifier.
     */
    private final UUID productId;

    public GetStoragePlaceAreaTypeProductListRequest(String storageAreasId, String typesId, UUID productId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.storageAreasId = storageAreasId;
        this.typesId = typesId;
        this.productId = productId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Arguments go to the API in the order cookie, storage areas, types, product, and
            // swapping the two string filters would not be caught by the compiler.
            Response<List<ClientStoragePlace>> resp = api.getStoragePlaceAreaTypeProductList(
                    RetrofitHelper.getInstance().getCookie(), storageAreasId, typesId, productId).execute();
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
