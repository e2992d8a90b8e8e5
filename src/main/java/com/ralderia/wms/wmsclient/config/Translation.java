/*
 * Looks up interface strings in the i18n/wmsclient resource bundle for the locale held in
 * Settings. The bundle is built when the class loads, so Settings must already exist by then, and
 * refreshBundle rebuilds it after a language change. translate gives "" for a null key and returns
 * the key itself when the bundle lacks it.
 */
package com.ralderia.wms.wmsclient.config;

import java.util.ResourceBundle;

public class Translation {

    private static ResourceBundle bundle = ResourceBundle.getBundle("i18n/wmsclient", Settings.getInstance().getLocale());


    public static ResourceBundle getBundle(){
        return bundle;
    }

    public static void refreshBundle() {
        bundle = ResourceBundle.getBundle("i18n/wmsclient", Settings.getInstance().getLocale());
    };

    public static String translate(String propertyKey){
        if (propertyKey == null) return "";

        // Если ключ есть в словаре
        if (bundle.containsKey(propertyKey)){
            return bundle.getString(propertyKey);
        } else {
            // возвращаем ключ, что-бы понять его содержимое
            return propertyKey;
        }

    }

}
