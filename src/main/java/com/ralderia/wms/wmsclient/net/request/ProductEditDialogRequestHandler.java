/*
 * Loads a product by id and, once it arrives, opens ProductEditDialog for it on the JavaFX thread.
 * Construction starts the GetProductRequest at once, and this object serves as its callback. On
 * failure the handler tries to read the error message as a JSON ServerResponse, so it can show a
 * translated message key. Otherwise it shows the exception text or a generic translated error.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ProductEditDialog;

import java.util.LinkedHashMap;
import java.util.UUID;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

public class ProductEditDialogRequestHandler implements NetworkCallback<Object> {

    /**
     * Request key that ties the product fetch to its reply in responseDone.
     */
    private static final String REQ_PRODUCT_FOR_MODELTABLE = "product_for_modeltable";

    private Window window;
    private String type;
    private Product product;

    /**
     * window and type are assigned before makeRequest. Both callbacks read them, so moving the
     * request earlier could leave them null when a reply comes.
     */
    public ProductEditDialogRequestHandler(Window window, UUID productId, String type) {
        this.window = window;
        this.type = type;
        GetProductRequest req = new GetProductRequest(productId, this, REQ_PRODUCT_FOR_MODELTABLE);
        req.makeRequest();
    }

    @Override
    public void responseDone(Object value, String reqKey) {
        // Only replies tagged with this handler's key open the dialog. Other keys are ignored
        // here, though responseError shows an alert for any key.
        if (reqKey.equals(REQ_PRODUCT_FOR_MODELTABLE)) {
            // The cast expects the GetProductRequest reply value to be a Product. Any other type
            // throws ClassCastException.
            product = (Product) value;
            // JavaFX stages must be created and shown on the application thread, so the dialog is
            // queued with runLater. showAndWait then blocks that task until the dialog closes.
            Platform.runLater(() -> {
                ProductEditDialog dlg = new ProductEditDialog(window, product, type);
                dlg.showAndWait();
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The exception message is tried as a ServerResponse JSON body. A null message makes
            // readValue throw IllegalArgumentException, which is caught as well.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // message is not a server response body; fall back to the exception message below
            resp = null;
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated text is used as a format pattern, with getData() as its
                    // single argument. If formatting throws, for example on a specifier that does
                    // not fit, the unformatted translation is shown.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if (error.getLocalizedMessage() != null || error.getMessage() != null) {
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        } else {
            // Used only when the body could not be parsed and both messages are null.
            msg = Translation.translate("error.server.unknown");
        }
        // A copy for the lambda, because msg is assigned on several paths and is not effectively
        // final.
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(window, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }
}
