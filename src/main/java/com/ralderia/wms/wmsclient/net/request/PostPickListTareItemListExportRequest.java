/*
 * Requests an export of PickListTareItem rows matching a FilteredTableRequest. It sends the
 * request with the cookie held by RetrofitHelper and hands the typed FilteredTableResponse to
 * processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostPickListTareItemListExportRequest extends NetworkRequest<FilteredTableResponse<PickListTareItem>> {

	private final FilteredTableRequest params;

	public PostPickListTareItemListExportRequest(FilteredTableRequest params, NetworkCallback networkCallback, String requestId) {
		super(networkCallback, requestId);
		this.params = params;
	}

	@Override
	public void run() {
		API api = RetrofitHelper.getInstance().getApi();
		try {
			// Retrofit's execute() returns for any HTTP status, including errors, so status
			// handling is left to processResponse.
			Response<FilteredTableResponse<PickListTareItem>> response = api.postPickListTareItemListExport(RetrofitHelper.getInstance().getCookie(), params).execute();
			processResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			executor.shutdown();
			// On a timeout the application is restarted and the callback is not told; other I/O
			// errors reach the callback as status 500.
			if (e instanceof SocketTimeoutException) {
				restartApplication();
			} else {
				getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
			}
		}
	}


}
