/*
 * Fetches a filtered list of PickListTareItem rows by posting a FilteredTableRequest, blocks until
 * the server responds, then forwards the response to processResponse.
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

public class PostPickListTareItemListRequest extends NetworkRequest<FilteredTableResponse<PickListTareItem>> {

	/**
	 * Filter parameters supplied by the caller and posted unchanged as the request body.
	 */
	private final FilteredTableRequest params;

	public PostPickListTareItemListRequest(FilteredTableRequest params, NetworkCallback networkCallback, String requestId) {
		super(networkCallback, requestId);
		this.params = params;
	}

	@Override
	public void run() {
		API api = RetrofitHelper.getInstance().getApi();
		try {
			// The API and the cookie are looked up on the singleton when run starts, not at
			// construction.
			Response<FilteredTableResponse<PickListTareItem>> response = api.postPickListTareItemList(RetrofitHelper.getInstance().getCookie(), params).execute();
			processResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			executor.shutdown();
			// A timeout restarts the application; anything else caught here is reported with
			// status 500.
			if (e instanceof SocketTimeoutException) {
				restartApplication();
			} else {
				getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
			}
		}
	}


}
