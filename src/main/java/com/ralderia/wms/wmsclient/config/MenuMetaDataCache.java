/*
 * Keeps one shared menu tree description. It is read from the bundled /metadata/menumetadata.json
 * on first use, and save writes it to menumetadata.json in the .wms folder of the user's home,
 * built from the current contents of a TreeView. getInstance calls load on every call, but once a
 * read has succeeded load returns at once.
 */
package com.ralderia.wms.wmsclient.config;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class MenuMetaDataCache {

    private MenuMetaData rootMenuMetaData;
    private boolean isLoaded = false;


    private static MenuMetaDataCache instance;

    private MenuMetaDataCache() {
    }

    public MenuMetaData getRootMenuMetaData() {
        return rootMenuMetaData;
    }

    public static MenuMetaDataCache getInstance() {
        if (instance == null){
            instance = new MenuMetaDataCache();
        }

        try {
            // When the resource is absent, isLoaded stays false and the root stays null, so the
            // next getInstance call tries again; an IOException is only printed.
            instance.load();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return instance;
    }

    public void load() throws IOException {

        if (isLoaded ) return;

        ObjectMapper om = new ObjectMapper();
        InputStream is = null;

        is = this.getClass().getResourceAsStream("/metadata/menumetadata.json");

        if (is != null){
            JsonNode rootNode = om.readTree(is);

            rootMenuMetaData = om.treeToValue(rootNode, MenuMetaData.class);

            isLoaded = true;

        }

    }

    /**
     * Copies the TreeView subtree below parentItem into parentData depth first, in child order,
     * giving each new node the toString of its item's value as id.
     */
    private void loadChildren(MenuMetaData parentData, TreeItem parentItem){


        List<TreeItem> children = parentItem.getChildren();

        for(TreeItem treeItem : children){
            MenuMetaData itemData = new MenuMetaData();
            itemData.setId(treeItem.getValue().toString());
            parentData.getChildren().add(itemData);
            loadChildren(itemData, treeItem);
        }

    }

    /**
     * Writes ~/.wms/menumetadata.json. The folder is created if it is missing.
     */
    public void save(TreeView menuTreeView) throws IOException {

        ObjectMapper om = new ObjectMapper();
        MenuMetaData rootData = new MenuMetaData();
        TreeItem rootItem = menuTreeView.getRoot();

        rootData.setId(rootItem.getValue().toString());
        loadChildren(rootData, rootItem);

        JsonNode rootNode = om.valueToTree(rootData);

        OutputStream os = null;
        try {
            new File(System.getProperty("user.home") + File.separator + ".wms").mkdirs();
            os = new FileOutputStream(System.getProperty("user.home") + File.separator + ".wms"
                    + File.separator  + "menumetadata.json");
        } catch (FileNotFoundException e) {
            throw e;
        }

        // The tree is first turned into a JsonNode, then written through a generator on the file
        // stream; with Jackson's default auto-close setting, closing the generator also closes
        // that stream.
        JsonGenerator g = om.getFactory().createGenerator(os);
        om.writeValue(g, rootNode);
        g.close();

    }

}
