/*
 * Loads a filtered PickListItem table by posting a FilteredTableRequest with the stored cookie.
 * The reply is handed to processResponse, and a transport failure leads to a restart or to error
 * handling.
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

public class PostPickListItemListRequest extends NetworkRequest<FilteredTableResponse<PickListItem>> {

	private final FilteredTableRequest params;

	public PostPickListItemListRequest(FilteredTableRequest params, NetworkCallback networkCallback, String requestId) {
		super(networkCallback, requestId);
		this.params = params;
	}

	@Override
	public void run() {
		API api = RetrofitHelper.getInstance().getApi();
		try {
			// execute() blocks the calling thread until a response arrives or an IOException is
			// thrown.
			Response<FilteredTableResponse<PickListItem>> response = api.postPickListItemList(RetrofitHelper.getInstance().getCookie(), params).execute();
			processResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			// The executor is stopped first, then exactly one of the restart or the callback
			// follows.
			executor.shutdown();
			if (e instanceof SocketTimeoutException) {
				restartApplication();
			} else {
				getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
			}
		}
	}


}
