/*
 * Fetches an export of product selection addresses for one warehouse as a raw response body,
 * sending the session cookie, the user's language code and the warehouse id.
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

public class ExportProductsSelectionAddressesRequest extends NetworkRequest
{
    /**
     * Warehouse whose addresses are exported; passed as the last argument of the export call.
     */
    private final UUID warehouseId;

    public ExportProductsSelectionAddressesRequest(UUID warehouseId, NetworkCallback callback, String requestID)
    {
        super(callback, requestID);
        this.warehouseId = warehouseId;
    }

    @Override
    public void run()
    {
        if (getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        try
        {
            // getLanguage() yields the locale's language code, for example "de" for a German
            // locale; the reply is an unparsed ResponseBody, so its contents are not mapped to a
            // model here.
            Response<ResponseBody> resp = api.exportProductsSelectionAddresses(RetrofitHelper.getInstance().getCookie(), Settings.getInstance().getLocale().getLanguage(), warehouseId).execute();
            processResponse(resp);
        } catch (IOException e)
        {
            e.printStackTrace();
            // Shutdown precedes the timeout check and therefore covers both failure paths.
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
