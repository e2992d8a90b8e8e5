/*
 * Fetches the active moving documents for one product, narrowed by warehouse and by source and
 * target areas, in one blocking call. The List<DocOrderMoving> response goes straight to the
 * inherited processResponse with no ServerResponse wrapper. An IOException shuts the inherited
 * executor down, then restarts the application on a timeout or reports code 500 to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderMoving;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetActiveMovingDocOrderListForProductRequest extends NetworkRequest<List<DocOrderMoving>> {
    private final UUID productId;
    private final UUID warehouseId;
    private final UUID areaFromId;
    private final UUID areaToId;

    /**
     * Выгрузка списка активных перемещений по номенклатуре
     * @param productId Идентификатор продукта
     * @param warehouseId Из какого склада отбирать задания
     * @param areaFromId Из какой зоны отбирать задания
     * @param areaToId В какую зону отбирать задания
     */
    public GetActiveMovingDocOrderListForProductRequest(UUID productId, UUID warehouseId, UUID areaFromId, UUID areaToId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.productId = productId;
        this.warehouseId = warehouseId;
        this.areaFromId = areaFromId;
        this.areaToId = areaToId;
    }

    @Override
    public void run()
    {
        API api = RetrofitHelper.getInstance().getApi();

        try {
            // All four ids are sent in constructor order: product, warehouse, area from, area to.
            // None is checked for null here, so a null is passed on to the API call as it is.
            Response<List<DocOrderMoving>> resp =
                    api.getActiveMovingDocOrderListForProduct(
                       RetrofitHelper.getInstance().getCookie(), this.productId, this.warehouseId, this.areaFromId, this.areaToId
                    ).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) restartApplication();
            else getCallback().responseError(500, e, requestId);
        }
    }
}
