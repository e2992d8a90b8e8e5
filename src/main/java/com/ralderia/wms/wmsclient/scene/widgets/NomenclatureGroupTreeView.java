/*
 * Builds a tree of nomenclature groups from a flat list, with each group linked to its parent by
 * parent id. loadData stores the list and chooses the root: the group with the given id, the
 * single top-level group, or a hidden synthetic root holding all top-level groups. loadChildren
 * then attaches descendants recursively. Each level rescans the whole list through
 * getListForParent, so the cost grows with list size times node count, and a cycle in parent ids
 * would recurse until the stack overflows.
 */
package com.ralderia.wms.wmsclient.scene.widgets;

import com.ralderia.wms.common.model.NomenclatureGroup;
import com.ralderia.wms.wmsclient.config.Translation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class NomenclatureGroupTreeView extends TreeView<NomenclatureGroup> {
    private UUID parentId;
    /**
     * Flat source list that get and getListForParent scan; loadData must set it before either is
     * used.
     */
    private List<NomenclatureGroup> list;
    
    /**
     * Returns the first group with an equal id, or null; Objects.equals lets a null id match a
     * group whose id is null.
     */
    private NomenclatureGroup get(UUID id)
    {
        for (NomenclatureGroup ng : list)
        {
            if (Objects.equals(ng.getId(), id))
            {
                return ng;
            }
        }
        return null;
    }
    /**
     * Keeps the list's order; passing null returns the top-level groups, those with a null parent
     * id.
     */
    private List<NomenclatureGroup> getListForParent(UUID parentId)
    {
        List<NomenclatureGroup> children = new ArrayList();
        for (NomenclatureGroup ng : list)
        {
            if(Objects.equals(ng.getParentId(), parentId))
                children.add(ng);
        }
        return children;
    }
    /**
     * Recursion depth equals the depth of the group hierarchy below parentItem.
     */
    private void loadChildren(TreeItem<NomenclatureGroup> parentItem)
    {
        NomenclatureGroup pgParent = parentItem.getValue();
        List<NomenclatureGroup> children = getListForParent(pgParent.getId());
        for(NomenclatureGroup ng : children)
        {
            TreeItem<NomenclatureGroup> treeItem = new TreeItem<>(ng);
            parentItem.getChildren().add(treeItem);
            loadChildren(treeItem);
        }
    }
    /**
     * A null or empty list, or a parent id not found in the list, leaves the previously shown root
     * in place.
     */
    public void loadData(UUID parentId, List<NomenclatureGroup> list)
    {
        this.parentId = parentId;
        this.list = list;
        if (list == null || list.size() == 0)
        {
            
        }
        else
        if (parentId != null)
        {
            NomenclatureGroup pgParent = get(parentId);
            if(pgParent == null)
                return;
            TreeItem<NomenclatureGroup> treeItem = new TreeItem<>(pgParent);
            treeItem.setExpanded(true);
            loadChildren(treeItem);
            setRoot(treeItem);
            setShowRoot(true);
        } else
        {
            // Ищем групп без родителей
            List<NomenclatureGroup> children = getListForParent(null);
            // Exactly one top-level group becomes the visible root. If the list is non-empty but
            // every group has a parent id, children is empty and the else branch shows a hidden
            // root with no items.
            if (children.size() == 1)
            {
                NomenclatureGroup ngMain = children.get(0);       
                TreeItem<NomenclatureGroup> treeItemMain = new TreeItem<>(ngMain);
                treeItemMain.setExpanded(true);
                loadChildren(treeItemMain);
                setRoot(treeItemMain);
                setShowRoot(true);
            }
            else
            {
                // The synthetic group has no id and only a translated name; the root is hidden so
                // its children appear as the top level.
                NomenclatureGroup ngMain = new NomenclatureGroup();
                ngMain.setName(Translation.translate("nomenclaturegroup.list"));        
                TreeItem<NomenclatureGroup> treeItemMain = new TreeItem<>(ngMain);
                treeItemMain.setExpanded(true);
                for(NomenclatureGroup ng : children)
                {
                    TreeItem<NomenclatureGroup> treeItem = new TreeItem<>(ng);
                    treeItemMain.getChildren().add(treeItem);
                    loadChildren(treeItem);
                }
                setRoot(treeItemMain);
                setShowRoot(false);
            }
        }
        
    }
}
