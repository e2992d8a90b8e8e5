/*
 * Downloads the storage place list of a warehouse, or of one storage area in it, as a raw response
 * body. run() picks one of two API calls depending on whether storageAreaId is set, and sends the
 * session cookie and the language of the configured locale. It passes the response to the
 * inherited processResponse, and I/O failures take the same timeout-restart or code-500 callback
 * path as the other requests.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class ExportStoragePlacesRequest extends NetworkRequest {
    private final UUID warehouseId;
    /**
     * This is optional; null selects the whole-warehouse export.
     */
    private final UUID storageAreaId;

    /**
     * @param warehouseId Идентификатор склада для выгрузки списка его ячеек
     * @param storageAreaId Идентификатор зоны для выгрузки списка ее ячеек.
     *                      Если передан, выгружаются ячейки только этой зоны.
     */
    public ExportStoragePlacesRequest(UUID warehouseId, UUID storageAreaId,
                                      NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.warehouseId = warehouseId;
        this.storageAreaId = storageAreaId;
    }

    @Override
    public void run()
    {
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();

        try {
            // Both branches send Locale.getLanguage(), the bare language code such as "ru", so any
            // country part of the configured locale is dropped.
            Response<ResponseBody> resp;
            // For example, warehouseId W with storageAreaId A calls
            // exportStoragePlacesStorageArea(cookie, lang, W, A). With storageAreaId null it calls
            // exportStoragePlacesWarehouse(cookie, lang, W).
            if (this.storageAreaId != null) {
                resp = api.exportStoragePlacesStorageArea(
                            RetrofitHelper.getInstance().getCookie(),
                            Settings.getInstance().getLocale().getLanguage(),
                            this.warehouseId,
                            this.storageAreaId
                        ).execute();
            }
            else {
                resp = api.exportStoragePlacesWarehouse(
                            RetrofitHelper.getInstance().getCookie(),
                            Settings.getInstance().getLocale().getLanguage(),
                            this.warehouseId
                        ).execute();
            }
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) restartApplication();
            else getCallback().responseError(500, e, requestId);
        }
    }
}
