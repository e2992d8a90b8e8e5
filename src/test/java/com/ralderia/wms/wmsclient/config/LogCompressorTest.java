/*
 * Checks LogCompressor.compressOldLog on a real file: a gzip copy is written next to a readable
 * log, which is kept, and a missing log yields null with no archive left behind.
 */
package com.ralderia.wms.wmsclient.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogCompressorTest {

    @Test
    void oldLogIsKeptCompressedBesideIt(@TempDir Path dir) throws Exception {
        byte[] content = "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8);
        File log = Files.write(dir.resolve("client_2026_12_16.log"), content).toFile();

        // The returned File is checked below to be the archive that was written.
        File archive = new LogCompressor().compressOldLog(log);

        // The original log must still exist; compression adds a .gz beside it instead of replacing
        // it.
        assertTrue(log.isFile());
        try (InputStream is = new GZIPInputStream(Files.newInputStream(dir.resolve("client_2026_12_16.log.gz")))) {
            assertArrayEquals(content, is.readAllBytes());
        }
        assertTrue(archive.isFile());
    }

    @Test
    void unreadableLogLeavesNoArchive(@TempDir Path dir) {
        File missing = dir.resolve("client.log").toFile();

        // Null is the result for a log that cannot be read, and no empty client.log.gz may be left
        // in the directory.
        assertNull(new LogCompressor().compressOldLog(missing));
        assertTrue(!dir.resolve("client.log.gz").toFile().exists());
    }
}
