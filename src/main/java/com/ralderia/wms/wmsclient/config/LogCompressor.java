package com.ralderia.wms.wmsclient.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the content of a log file that is about to be rolled: it is written gzip-compressed next
 * to it, as "<name>.gz", replacing an older archive of the same name. The log file itself is left
 * in place for the caller to delete.
 */
public class LogCompressor {
    private static final Logger logger = LoggerFactory.getLogger(LogCompressor.class);

    /**
     * Returns the archive, or null when it could not be written; a failure is logged and never
     * stops the start of the client.
     */
    public File compressOldLog(File logFile) {
        File archive = new File(logFile.getAbsoluteFile().getParentFile(), logFile.getName() + ".gz");
        try (OutputStream os = new GZIPOutputStream(new FileOutputStream(archive))) {
            Files.copy(logFile.toPath(), os);
        } catch (IOException e) {
            logger.error("Log file " + logFile + " not compressed", e);
            archive.delete();
            return null;
        }
        return archive;
    }
}
