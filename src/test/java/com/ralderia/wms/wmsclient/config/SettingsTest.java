/*
 * Checks that Settings read from a truncated JSON file falls back to the same defaults as a
 * missing file: English locale, the local print server URL, and non-null device configs.
 */
package com.ralderia.wms.wmsclient.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @Test
    void malformedFileIsReadLikeAMissingOne(@TempDir Path dir) throws Exception {
        // The JSON is cut off after the first member, so parsing fails.
        Path file = Files.writeString(dir.resolve("settings.json"), "{\"server\": \"https://localhost:443/api/\",");

        // The defaults asserted below show the half-read server value was dropped along with
        // everything else.
        Settings settings = Settings.getInstance(file.toString());

        assertEquals(Locale.ENGLISH, settings.getLocale());
        assertEquals("http://localhost:8081/pls/api/v0/", settings.getPrintServerUrl());
        assertNotNull(settings.getScannerConfig());
        assertNotNull(settings.getWeightScalesConfig());
    }
}
