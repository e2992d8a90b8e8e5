/*
 * Asks the server for an export of Person records matching a FilteredTableRequest, sent with the
 * cookie from RetrofitHelper. The response goes to processResponse, and I/O failures go through
 * the timeout-restart or error-callback path.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Person;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostPersonFilteredListExportRequest extends NetworkRequest<FilteredTableResponse<Person>> {

	private final FilteredTableRequest params;

	public PostPersonFilteredListExportRequest(FilteredTableRequest params, NetworkCallback networkCallback, String requestId) {
		super(networkCallback, requestId);
		this.params = params;
	}

	@Override
	public void run() {
		API api = RetrofitHelper.getInstance().getApi();
		try {
			// Retrofit's execute() does not throw on a non-2xx status, so such replies also arrive
			// at processResponse rather than the catch block.
			Response<FilteredTableResponse<Person>> response = api.postPersonFilteredListExport(RetrofitHelper.getInstance().getCookie(), params).execute();
			processResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			executor.shutdown();
			// Only SocketTimeoutException triggers a restart; other IOException subclasses go to
			// the callback.
			if (e instanceof SocketTimeoutException) {
				restartApplication();
			} else {
				getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
			}
		}
	}


}
