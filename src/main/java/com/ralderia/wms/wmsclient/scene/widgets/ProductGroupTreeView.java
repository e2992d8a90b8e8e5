/*
 * Builds a tree of product groups from a flat list in which each group points to its parent by id.
 * loadData stores the list and picks the root: the group with the given id, the only top-level
 * group, or an invisible synthetic root over several top-level groups. loadChildren recursively
 * attaches each group's children, found by a full scan of the list at every node. A cycle in
 * parent ids would therefore recurse until the stack overflows.
 */
package com.ralderia.wms.wmsclient.scene.widgets;

import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.wmsclient.config.Translation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class ProductGroupTreeView extends TreeView<ProductGroup> {
    private UUID parentId;
    /**
     * Flat list that get and getListForParent search; it is only set in loadData, which must run
     * first.
     */
    private List<ProductGroup> list;
    
    /**
     * Linear search returning the first group whose id equals the argument, or null when none
     * does.
     */
    private ProductGroup get(UUID id)
    {
        for (ProductGroup pg : list)
        {
            if (Objects.equals(pg.getId(), id))
            {
                return pg;
            }
        }
        return null;
    }
    /**
     * Returns matches in list order; with a null argument it collects the groups that have no
     * parent.
     */
    private List<ProductGroup> getListForParent(UUID parentId)
    {
        List<ProductGroup> children = new ArrayList();
        for (ProductGroup pg : list)
        {
            if(Objects.equals(pg.getParentId(), parentId))
                children.add(pg);
        }
        return children;
    }
    /**
     * Depth-first: each child's whole subtree is built before the next sibling is added.
     */
    private void loadChildren(TreeItem<ProductGroup> parentItem)
    {
        ProductGroup pgParent = parentItem.getValue();
        List<ProductGroup> children = getListForParent(pgParent.getId());
        for(ProductGroup pg : children)
        {
            TreeItem<ProductGroup> treeItem = new TreeItem<>(pg);
            parentItem.getChildren().add(treeItem);
            loadChildren(treeItem);
        }
    }
    /**
     * When the list is null or empty, or parentId matches no group, the method returns without
     * touching the current root.
     */
    public void loadData(UUID parentId, List<ProductGroup> list)
    {
        this.parentId = parentId;
        this.list = list;
        if (list == null || list.size() == 0)
        {
            
        }
        else
        if (parentId != null)
        {
            ProductGroup pgParent = get(parentId);
            if(pgParent == null)
                return;
            TreeItem<ProductGroup> treeItem = new TreeItem<>(pgParent);
            treeItem.setExpanded(true);
            loadChildren(treeItem);
            setRoot(treeItem);
            setShowRoot(true);
        } else
        {
            // Ищем групп без родителей
            List<ProductGroup> children = getListForParent(null);
            // One top-level group is shown as the root itself. When there are none, for example
            // when every group has a parent id, the else branch shows an invisible root with no
            // children.
            if (children.size() == 1)
            {
                ProductGroup pgMain = children.get(0);       
                TreeItem<ProductGroup> treeItemMain = new TreeItem<>(pgMain);
                treeItemMain.setExpanded(true);
                loadChildren(treeItemMain);
                setRoot(treeItemMain);
                setShowRoot(true);
            }
            else
            {
                // The placeholder group has no id and only a translated name; hiding the root
                // makes its children look like separate top-level nodes.
                ProductGroup pgMain = new ProductGroup();
                pgMain.setName(Translation.translate("productgroup.list"));        
                TreeItem<ProductGroup> treeItemMain = new TreeItem<>(pgMain);
                treeItemMain.setExpanded(true);
                for(ProductGroup pg : children)
                {
                    TreeItem<ProductGroup> treeItem = new TreeItem<>(pg);
                    treeItemMain.getChildren().add(treeItem);
                    loadChildren(treeItem);
                }
                setRoot(treeItemMain);
                setShowRoot(false);
            }
        }
        
    }
}
