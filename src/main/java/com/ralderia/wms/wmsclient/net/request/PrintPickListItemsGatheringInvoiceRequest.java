/*
 * Requests the gathering invoice document for pick list items, keyed by an invoice id rather than
 * a task id. The raw ResponseBody goes to the inherited processResponse. The user's language and
 * the session cookie go with the call, and run returns at once when no callback is set.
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

public class PrintPickListItemsGatheringInvoiceRequest extends NetworkRequest {

    /**
     * The identifier sent to printPickListItemsGatheringInvoice.
     */
    private final UUID invoiceId;

    public PrintPickListItemsGatheringInvoiceRequest(UUID invoiceId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.invoiceId = invoiceId;
    }

    @Override
    public void run() {
        // Without a callback there is nobody to give the document or an error to, so the call is
        // skipped.
        if (this.getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Synchronous call. The language code is read from Settings each time run executes, so
            // a locale change applies to later requests.
            Response<ResponseBody> resp = api.printPickListItemsGatheringInvoice(RetrofitHelper.getInstance().getCookie(), Settings.getInstance().getLocale().getLanguage(), invoiceId).execute();
            this.processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor is shut down. A SocketTimeoutException restarts the application, and
            // other errors reach the callback with status 500.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, this.requestId);
            }
        }
    }
}
