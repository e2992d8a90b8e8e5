/*
 * Requests a PickListItem table export filtered by a FilteredTableRequest. The Retrofit call runs
 * synchronously, and the resulting FilteredTableResponse goes to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostPickListItemListExportRequest extends NetworkRequest<FilteredTableResponse<PickListItem>> {

	/**
	 * Filter settings for the export, posted as the request body on every run.
	 */
	private final FilteredTableRequest params;

	public PostPickListItemListExportRequest(FilteredTableRequest params, NetworkCallback networkCallback, String requestId) {
		super(networkCallback, requestId);
		this.params = params;
	}

	@Override
	public void run() {
		API api = RetrofitHelper.getInstance().getApi();
		try {
			// An HTTP error status returns a Response rather than throwing, so it reaches
			// processResponse; only connection-level failures land in the catch.
			Response<FilteredTableResponse<PickListItem>> response = api.postPickListItemListExport(RetrofitHelper.getInstance().getCookie(), params).execute();
			processResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			executor.shutdown();
			// A timeout restarts the application and skips the callback entirely.
			if (e instanceof SocketTimeoutException) {
				restartApplication();
			} else {
				getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
			}
		}
	}


}
