/*
 * Client version constant, which Settings copies into its version field on load.
 */
package com.ralderia.wms.wmsclient.config;

/*
Версия клиента
 */
public class Version {

    public static final int version = 17;

}
