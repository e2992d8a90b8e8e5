/*
 * Describes one model as read from JSON by Jackson: its name, class name, permission and edit
 * flags, default sort keys and field list. The class also works as an iterator over only the
 * fields whose isVisible() is true. hasNext() does the real work: it advances an internal iterator
 * to the next visible field and caches it, and next() just returns that cached field. So hasNext()
 * must be called exactly once before each next(), because a second call skips a field.
 */
package com.ralderia.wms.wmsclient.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON keys with no matching property are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ModelMetaData implements Iterator<ModelMetaField>{

	@JsonProperty(value = "name")
	private String modelName;
	@JsonProperty(value = "className")
	private String className;
	@JsonProperty(value = "visible_in_permissions")
	private boolean visibleInPermissions;
	@JsonProperty(value = "selectable")
	private boolean selectable;
	@JsonProperty(value = "list_view_only")
	private boolean listViewOnly;
	/**
	 * These three flags stay false when the JSON omits their keys.
	 */
	@JsonProperty(value = "objects_set")
	private boolean objectsSet = false;
	@JsonProperty(value = "forbid_edit")
	private boolean forbidEdit = false;
	@JsonProperty(value = "forbid_delete")
	private boolean forbidDelete = false;
	@JsonProperty(value = "default_sort")
	private List<String> defaultSort;
	@JsonProperty(value = "fields")
	private List<ModelMetaField> fields = new ArrayList<ModelMetaField>();
	
	private Map<String, ModelMetaField> fieldmap = new HashMap<>();
	
	/**
	 * A null fieldIter means no pass is in progress, so the next hasNext() starts again from the
	 * first field.
	 */
	private Iterator<ModelMetaField> fieldIter;
	private ModelMetaField currentField;

	public ModelMetaData() {
		defaultSort = new ArrayList<String>();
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

	public List<String> getDefaultSort() {
		return defaultSort;
	}

	public void setDefaultSort(List<String> defaultSort) {
		this.defaultSort = defaultSort;
	}

	@Override
	public boolean hasNext() {
		if (fieldIter == null) {
			fieldIter = fields.iterator();
		}
		// Cleared first so that an exhausted search never hands next() the previous field.
		currentField = null;
		while (fieldIter.hasNext()) {
			ModelMetaField f = fieldIter.next();
			if (f.isVisible()) {
				currentField = f;
				break;
			}
		}
		if (currentField == null) {
			// With fields [a visible, b hidden], the first hasNext() returns true for a, the
			// second returns false after skipping b, and the third returns true for a again.
			fieldIter = null; // reset iterator
			return false;
		}
		return true;
	}
	
	// returns the visible field found by the last hasNext() call
	@Override
	public ModelMetaField next() {
		return currentField;
	}

}
