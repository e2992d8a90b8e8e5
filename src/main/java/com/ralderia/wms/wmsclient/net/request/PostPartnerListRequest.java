/*
 * Fetches a filtered list of Partner records by posting a FilteredTableRequest with the stored
 * cookie, blocking until the reply arrives and then forwarding it to processResponse.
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

public class PostPartnerListRequest extends NetworkRequest<FilteredTableResponse<Partner>> {

	private final FilteredTableRequest params;

	public PostPartnerListRequest(FilteredTableRequest params, NetworkCallback networkCallback, String requestId) {
		super(networkCallback, requestId);
		this.params = params;
	}

	@Override
	public void run() {
		API api = RetrofitHelper.getInstance().getApi();
		try {
			// The cookie is read from the RetrofitHelper singleton at call time, so a cookie set
			// after construction is still used.
			Response<FilteredTableResponse<Partner>> response = api.postPartnerList(RetrofitHelper.getInstance().getCookie(), params).execute();
			processResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			executor.shutdown();
			if (e instanceof SocketTimeoutException) {
				restartApplication();
			} else {
				// Every IOException that is not a timeout is reported with status 500, whatever
				// its cause, together with this request's id.
				getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
			}
		}
	}


}
