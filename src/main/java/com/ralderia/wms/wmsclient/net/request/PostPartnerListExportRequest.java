/*
 * Requests a Partner table export from the server using the settings held in a
 * FilteredTableRequest. It sends the RetrofitHelper cookie with the body and hands the typed
 * response to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Partner;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostPartnerListExportRequest extends NetworkRequest<FilteredTableResponse<Partner>> {

	/**
	 * Filter parameters posted as the body; the field is final, so the same object is sent on
	 * every run.
	 */
	private final FilteredTableRequest params;

	public PostPartnerListExportRequest(FilteredTableRequest params, NetworkCallback networkCallback, String requestId) {
		super(networkCallback, requestId);
		this.params = params;
	}

	@Override
	public void run() {
		API api = RetrofitHelper.getInstance().getApi();
		try {
			Response<FilteredTableResponse<Partner>> response = api.postPartnerListExport(RetrofitHelper.getInstance().getCookie(), params).execute();
			processResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			// The executor is shut down before either branch, so it is stopped both on a timeout
			// and on any other IOException.
			executor.shutdown();
			if (e instanceof SocketTimeoutException) {
				restartApplication();
			} else {
				getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
			}
		}
	}


}
