/*
 * Holds a model's metadata read from JSON: identity, class name, permission and editing flags, a
 * default sort and a list of field descriptors, with unknown JSON properties ignored. The object
 * is also its own Iterator over the visible fields. hasNext moves a cursor kept inside the object
 * to the next visible field and caches it, and next only returns that cached field. Callers must
 * therefore call hasNext before each next. Only one walk over the fields can run at a time. Once
 * the fields run out, the cursor is reset so that the next walk starts from the beginning.
 */
package com.ralderia.wms.common.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ModelMetaData implements Iterator<ModelMetaField> {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("name")
    private String modelName;

    @JsonProperty("class_name")
    private String className;

    @JsonProperty("visible_in_permissions")
    private boolean visibleInPermissions;

    @JsonProperty("selectable")
    private boolean selectable;

    @JsonProperty("list_view_only")
    private boolean listViewOnly;

    @JsonProperty("objects_set")
    private boolean objectsSet = false;

    @JsonProperty("forbid_edit")
    private boolean forbidEdit = false;

    @JsonProperty("forbid_delete")
    private boolean forbidDelete = false;

    @JsonProperty("default_sort")
    private String[] defaultSort;

    @JsonProperty("fields")
    private List<ModelMetaField> fields;

    private Map<String, ModelMetaField> fieldmap;

    /**
     * Null means no walk is in progress; hasNext creates the iterator on its first call.
     */
    private Iterator<ModelMetaField> fieldIter;

    /**
     * Set by hasNext and returned by next; null when no visible field is left.
     */
    private ModelMetaField currentField;


    /**
     * Starting with an empty list lets hasNext return false at once instead of failing on a null
     * list.
     */
    public ModelMetaData() {
        fields = new ArrayList<>();
        fieldmap = new HashMap<>();
    }

    /**
     * The source must have a non-null id, since its toString is called; if the source has no field
     * list, the copy has none either, and hasNext needs one.
     */
    public ModelMetaData(ModelMetaData src) {
        if (src == null)
            return;
        this.id = UUID.fromString(src.id.toString());
        this.modelName = src.modelName;
        this.className = src.className;
        this.visibleInPermissions = src.visibleInPermissions;
        this.selectable = src.selectable;
        this.listViewOnly = src.listViewOnly;
        this.objectsSet = src.objectsSet;
        this.forbidEdit = src.forbidEdit;
        this.forbidDelete = src.forbidDelete;
        // The sort array is shared, so changing its elements shows in both objects.
        this.defaultSort = src.defaultSort;
        if (src.fields != null) {
            fields = new ArrayList<>();
            for (int i = 0; i < src.fields.size(); i++) {
                // Each field descriptor is copied through its own copy constructor, so the copy's
                // fields can change without touching the source's.
                ModelMetaField field = new ModelMetaField(src.fields.get(i));
                fields.add(field);
            }
        }
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public List<ModelMetaField> getFields() {
        return fields;
    }

    /**
     * Replacing the list does not reset a walk in progress; that walk keeps its iterator over the
     * old list until it ends.
     */
    public void setFields(List<ModelMetaField> fields) {
        this.fields = fields;
    }

    public String getModelName() {
        return modelName;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isVisibleInPermissions() {
        return visibleInPermissions;
    }

    public void setVisibleInPermissions(boolean visibleInPermissions) {
        this.visibleInPermissions = visibleInPermissions;
    }

    public boolean isListViewOnly() {
        return listViewOnly;
    }

    public void setListViewOnly(boolean listViewOnly) {
        this.listViewOnly = listViewOnly;
    }

    public boolean isObjectsSet() {
        return objectsSet;
    }

    public void setObjectsSet(boolean objectsSet) {
        this.objectsSet = objectsSet;
    }

    public boolean isForbidEdit() {
        return forbidEdit;
    }

    public void setForbidEdit(boolean forbidEdit) {
        this.forbidEdit = forbidEdit;
    }

    public boolean isForbidDelete() {
        return forbidDelete;
    }

    public void setForbidDelete(boolean forbidDelete) {
        this.forbidDelete = forbidDelete;
    }

    public String[] getDefaultSort() {
        return defaultSort;
    }

    public void setDefaultSort(String[] defaultSort) {
        this.defaultSort = defaultSort;
    }

    @Override
    public boolean hasNext() {
        if (fieldIter == null) {
            fieldIter = fields.iterator();
        }
        // Cleared first so that a null after the loop shows that no visible field remains.
        currentField = null;
        while (fieldIter.hasNext()) {
            ModelMetaField f = fieldIter.next();
            // Hidden fields are skipped: for fields a (visible), b (hidden), c (visible),
            // successive calls give a, then c, then false.
            if (f.isVisible()) {
                currentField = f;
                break;
            }
        }
        if (currentField == null) {
            // Dropping the iterator makes the next call start again from the first field.
            fieldIter = null;
            return false;
        }
        return true;
    }

    @Override
    public ModelMetaField next() {
        // Does not advance and never throws NoSuchElementException; it returns null if hasNext was
        // not called or returned false, and it returns the same field again if called twice.
        return currentField;
    }

}
