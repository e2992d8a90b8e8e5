/*
 * Loads two server-side flags into one shared instance: whether sale points exist and whether
 * retail warehouses exist. loadFromDB sends both requests with this object as their callback.
 * responseDone stores each Boolean under its request key, counts down a latch of two, and sets the
 * loaded flag once both answers have arrived. responseError only logs a message and never counts
 * down, so a failed request leaves loaded false and its flag null.
 */
package com.ralderia.wms.wmsclient.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.RetailWarehousesExistsRequest;
import com.ralderia.wms.wmsclient.net.request.SalePointsExistsRequest;

import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionParams implements NetworkCallback<Object> {

    private final static Logger logger = LoggerFactory.getLogger(VersionParams.class);
    private final static String REQ_SALEPOINTSEXISTS = "salepoints_exists";
    private final static String REQ_RETAILWAREHOUSESEXISTS = "retailwarehouses_exists";

    /**
     * Created on the first getInstance call; every later call returns that same object.
     */
    private static VersionParams instance;

    private boolean loaded = false;

    /**
     * Created in loadFromDB, so responseDone relies on loadFromDB having run first; it counts the
     * flag requests still unanswered.
     */
    private CountDownLatch requestsToSent;

    /**
     * Both flags stay null until their response arrives, and the getters return them unchanged.
     */
    private Boolean salePointsExists;
    private Boolean retailWarehousesExists;

    private VersionParams()
    {
    }

    public static VersionParams getInstance()
    {
        if(instance == null)
        {
            instance = new VersionParams();
        }
        return instance;
    }

    public void loadFromDB() {

        SalePointsExistsRequest salePointsExistsRequest = new SalePointsExistsRequest(this, REQ_SALEPOINTSEXISTS);
        RetailWarehousesExistsRequest retailWarehousesExistsRequest = new RetailWarehousesExistsRequest(this, REQ_RETAILWAREHOUSESEXISTS);

        // The latch is created before either request is sent, so it is in place when the first
        // response comes back.
        requestsToSent = new CountDownLatch(2);

        salePointsExistsRequest.makeRequest();
        retailWarehousesExistsRequest.makeRequest();
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {

        if(reqKey.equals(REQ_SALEPOINTSEXISTS)) {

            salePointsExists = (Boolean)responseValue;
            requestsToSent.countDown();
        }

        if(reqKey.equals(REQ_RETAILWAREHOUSESEXISTS)) {

            retailWarehousesExists = (Boolean)responseValue;
            requestsToSent.countDown();
        }

        // The count reaches zero only after both request keys have answered once.
        if(requestsToSent.getCount() == 0){

            loaded = true;
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {

        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error text is expected to be a JSON server response; text that does not parse
            // leaves resp null, and the raw exception message is logged instead.
            if(error.getMessage() != null)
                resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException e) {

            resp = null;
        }
        String msg;
        if(resp != null)
        {
            if(resp.getData() != null) {
                try {
                    // The translated text acts as a format pattern with the response data as its
                    // argument; if formatting throws, the bare translation is used.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                }catch (Exception e)
                {
                    msg = Translation.translate(resp.getMessageKey());
                }
            }
            else {
                msg = Translation.translate(resp.getMessageKey());
            }
        }
        else {
            // The localized message is preferred; the translated unknown-error text is used only
            // when the exception carries neither message.
            if(error.getLocalizedMessage() != null || error.getMessage() != null)
            {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
            else msg = Translation.translate("error.server.unknown");
        }

        logger.error(" VersionParams.responseError: "+msg);
    }

    public Boolean getSalePointsExists() {
        return salePointsExists;
    }

    public Boolean getRetailWarehousesExists() {
        return retailWarehousesExists;
    }
}
