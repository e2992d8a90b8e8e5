package com.ralderia.wms.wmsclient.controller;

/**
 * Controller behind a ModelTable: the table's edit and remove button columns call it with the
 * item of the clicked row.
 */
public interface ModelTableController<T> {
    void editObject(T object);

    void removeObject(T object);
}
