/*
 * Callback interface that receives the list of sort columns, as strings, through
 * handleSortChanged.
 */
package com.ralderia.wms.wmsclient.scene.widgets;

import java.util.List;

public interface TableSortListener {
    void handleSortChanged(List<String> sortColumns);
}
