/*
 * Holds the model metadata list and a lookup of it by model name. The list comes either from the
 * bundled /metadata/modelmetadata_.json through load, or from the server through loadFromDB, whose
 * reply arrives later in responseDone; only that reply sets the loaded flag. saveToDB pushes each
 * entry of the current list to the server under new ids. This instance is the callback for both
 * requests, told apart by their request keys.
 */
package com.ralderia.wms.wmsclient.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.config.ModelMetaField;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetModelMetaDataListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelMetaDataCache implements NetworkCallback<Object> {
    private static final Logger logger = LoggerFactory.getLogger(ModelMetaDataCache.class);

    private static final String REQ_SAVE_MODELMETADATA ="modelmetadata_save";
    private static final String REQ_MODELMETADATA_LIST ="modelmetadata_list";

    private static ModelMetaDataCache instance;

    private boolean loaded =false;

    private List<ModelMetaData> metaData = new ArrayList<>();
    /**
     * Keyed by model name: a later entry with the same name replaces an earlier one. Entries are
     * only added, never removed, so names from an earlier load remain after a new one.
     */
    private Map<String, ModelMetaData> metadataMap = new HashMap<>();



    private ModelMetaDataCache() {
    }

    public static ModelMetaDataCache getInstance() {

        if (instance == null){
            instance = new ModelMetaDataCache();
        }

        return instance;
    }


    public void load() throws IOException {

        ObjectMapper om = new ObjectMapper();
        InputStream is = null;

        is = this.getClass().getResourceAsStream("/metadata/modelmetadata_.json");

        // List.of wraps the parsed array in an unmodifiable list.
        metaData = List.of(om.readValue(is, ModelMetaData[].class));


        for(int i=0; i < metaData.size(); i++){
            ModelMetaData md = metaData.get(i);

            metadataMap.put(md.getModelName(), md);
        }

    }

    /**
     * Gives every model and each of its fields a fresh random UUID before posting it, changing the
     * cached objects in place, so each call sends new ids for the same models. Requests go one per
     * model with a 10 ms pause after each. Replies carry the save key, which responseDone does not
     * act on.
     */
    public void saveToDB(){

        for(ModelMetaData modelMetaData : metaData){

            modelMetaData.setId(UUID.randomUUID());
            for(ModelMetaField field : modelMetaData.getFields()){
                field.setId(UUID.randomUUID());
            }

            PostModelMetaDataRequest req = new PostModelMetaDataRequest(modelMetaData, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt during the pause ends the loop by rethrowing it unchecked, so the
                // remaining models are not sent.
                throw new RuntimeException(e);
            }

        }


    }

    public void loadFromDB(){
        GetModelMetaDataListRequest req = new GetModelMetaDataListRequest(this, REQ_MODELMETADATA_LIST);
        req.makeRequest();
    }

    public ModelMetaData get(String modelName){
        return metadataMap.get(modelName);
    }

    public Set<String> getModelNames(){
        return metadataMap.keySet();
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {

        if (reqKey.equals(REQ_MODELMETADATA_LIST)){
            // The reply is cast to a list of ModelMetaData without a check. It replaces the list,
            // while the map keeps its old entries and gains the new ones.
            metaData = (List<ModelMetaData>) responseValue;

            for(int i=0; i < metaData.size(); i++){
                ModelMetaData md = metaData.get(i);

                metadataMap.put(md.getModelName(), md);
            }

            loaded = true;
        }

    }

    /**
     * The error message is read as a JSON ServerResponse; one that does not parse, or none, is
     * logged as it is. The translated message key becomes a format template with the data as
     * its one argument. The result is only logged.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {

        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }

        String msg;

        if (resp != null) {
            if (resp.getData() != null) {
                try{
                    // Example: a translated template "Model %s not found" with data {name=X} gives
                    // "Model {name=X} not found", since the map is formatted through its toString.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e){
                    // Невозможно форматировать сообщение. В шаблоне присутствуют специальные символы типа %
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {

            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                // Prefers the localized message and falls back to the plain one.
                msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
            }
        }


        logger.error(" ModelMetaDataCache.responseError: " + msg);

    }

}
