/*
 * Declares a class with no fields or methods, so it holds no behaviour.
 */
package com.ralderia.wms.wmsclient.controller;

public class EntityPrintDialogController {
}
