/*
 * Requests an export of ClientProductGroupStorageArea rows filtered by a FilteredTableRequest,
 * posting it with the RetrofitHelper cookie. Once the blocking call returns, it hands the typed
 * FilteredTableResponse to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.model.ClientProductGroupStorageArea;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostProductGroupStorageAreaListExportRequest extends NetworkRequest<FilteredTableResponse<ClientProductGroupStorageArea>> {

	/**
	 * Filter settings for the export, sent as the request body on each run.
	 */
	private final FilteredTableRequest params;

	public PostProductGroupStorageAreaListExportRequest(FilteredTableRequest params, NetworkCallback networkCallback, String requestId) {
		super(networkCallback, requestId);
		this.params = params;
	}

	@Override
	public void run() {
		API api = RetrofitHelper.getInstance().getApi();
		try {
			// An HTTP error status does not throw here; it reaches processResponse like a
			// successful reply.
			Response<FilteredTableResponse<ClientProductGroupStorageArea>> response = api.postProductGroupStorageAreaListExport(RetrofitHelper.getInstance().getCookie(), params).execute();
			processResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			// The executor is stopped first, so this happens both on a timeout and on any other
			// I/O failure.
			executor.shutdown();
			if (e instanceof SocketTimeoutException) {
				restartApplication();
			} else {
				getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
			}
		}
	}


}
