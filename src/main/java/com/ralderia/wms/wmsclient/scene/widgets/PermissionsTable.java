/*
 * Lists every model whose metadata is visible in permissions as one row, with a translated feature
 * name and read, write and delete checkbox columns. init walks the model names from the metadata
 * cache. For each one it reuses the first supplied EmployeePermissions with the same metadata
 * name, or creates a new one carrying just that name. Rows are sorted by feature name, and a
 * listener puts that column back whenever it leaves the sort order. Each call of init appends
 * another set of columns and rows.
 */
package com.ralderia.wms.wmsclient.scene.widgets;

import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.collections.ListChangeListener;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class PermissionsTable extends TableView<EmployeePermissions> {
     public void init(List<EmployeePermissions> permissions)
    {
        TranslateableTableColumn colFeatureName = new TranslateableTableColumn<>(Translation.translate("metadataname.feature"), "metadataName", "metadataname.");
        CheckBoxColumn<EmployeePermissions> colRead = new CheckBoxColumn<>(Translation.translate("permission.read"), "read");
        colRead.setSortable(false);
        CheckBoxColumn<EmployeePermissions> colWrite = new CheckBoxColumn<>(Translation.translate("permission.write"), "write");
        colWrite.setSortable(false);        
        CheckBoxColumn<EmployeePermissions> colDelete = new CheckBoxColumn<>(Translation.translate("permission.delete"), "delete");
        colDelete.setSortable(false);
        
        // Percent widths 58 + 13 + 13 + 13 leave 3 percent spare; the minimum keeps feature names
        // readable when the table is narrow.
        colFeatureName.setPercentWidth(58);
        colFeatureName.setMinWidth(150);
        
        colRead.setPercentWidth(13);
        colWrite.setPercentWidth(13);
        colDelete.setPercentWidth(13);
                
        this.getColumns().add(colFeatureName);
        this.getColumns().add(colRead);
        this.getColumns().add(colWrite);        
        this.getColumns().add(colDelete);   
        
        // Keep the feature name column in the sort order at all times
        this.getSortOrder().addListener(new ListChangeListener<TableColumn<EmployeePermissions, ?>>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends TableColumn<EmployeePermissions, ?>> c) {

                if (!getSortOrder().contains(colFeatureName)) {
                    colFeatureName.setSortType(TableColumn.SortType.ASCENDING);
                    getSortOrder().add(colFeatureName);
                }
            }
        });                
        
        this.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        
        // Row order follows the cache's set iteration until the sort added at the end reorders the
        // rows by name.
        Set<String> modelNames = ModelMetaDataCache.getInstance().getModelNames();
        
        Iterator<String> iter = modelNames.iterator();
        while (iter.hasNext())
        {
            String  modelName =  iter.next();
            
            ModelMetaData md = ModelMetaDataCache.getInstance().get(modelName);
            if (md.isVisibleInPermissions()==false)
                continue;
            EmployeePermissions ep = new EmployeePermissions();
            ep.setMetadataName(modelName);
            // Supplied permissions whose metadata name is hidden or not in the cache are not
            // shown; with a null list every row is a new object.
            if (permissions != null)
            for (int i=0;i<permissions.size();i++)
            {
                   EmployeePermissions perm = permissions.get(i);
                   if (modelName.equals(perm.getMetadataName()))
                   {
                       ep = perm;
                       break;
                   }
            }
            this.getItems().add(ep);
        }
        // Initial sort by feature name; the listener sees the column already present and does
        // nothing.
        this.getSortOrder().add(colFeatureName);
    }
}
