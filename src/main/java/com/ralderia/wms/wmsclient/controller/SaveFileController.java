/*
 * Downloads an HTTP response body into a temporary file in 4096-byte chunks while updating a
 * progress bar, then lets the user pick a destination and moves the file there. Subclasses provide
 * the FXML-injected bar and the owning dialog in stage, and may set stopDownload to abandon the
 * transfer. All UI work is posted with Platform.runLater, so saveFile does its blocking I/O on
 * whichever thread calls it, and the save dialog opens only after the download ends.
 */
package com.ralderia.wms.wmsclient.controller;

import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.FileChooserDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressBar;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveFileController {

    private static final Logger log = LoggerFactory.getLogger(SaveFileController.class);

    @FXML
    protected ProgressBar progress;

    protected AbstractEditDialog stage;

    /**
     * Checked before each chunk is read; once true, the loop exits, the temporary file is deleted
     * and no save dialog appears.
     */
    protected boolean stopDownload = false;

    /**
     * Shows the downloaded fraction, e.g. 8192 of 16384 bytes gives 0.5; a zero total shows the
     * bar full instead of dividing by zero.
     */
    protected void showProgress(double value, double total) {
        if(total == 0)
            progress.setProgress(1);
        else {
            progress.setProgress(value/total);
        }
    }

    protected void saveFile(ResponseBody responseBody, String fileName, String... mimeTypes) {
        File tmpf = null;
        try {
            // The file name is the temp-file prefix; File.createTempFile throws
            // IllegalArgumentException for a prefix under three characters, which the IOException
            // handler below does not catch.
            tmpf = File.createTempFile(fileName, ".tmp");

            InputStream inputStream = null;
            OutputStream outputStream = null;

            Platform.runLater(() -> progress.setVisible(true));
            try {
                byte[] fileReader = new byte[4096];

                long fileSize = responseBody.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = responseBody.byteStream();
                outputStream = new FileOutputStream(tmpf);

                while (!stopDownload) {
                    int read = inputStream.read(fileReader);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(fileReader, 0, read);
                    fileSizeDownloaded += read;
                    // The lambda needs an effectively final value, so the running count is copied
                    // for each posted progress update.
                    long finalFileSizeDownloaded = fileSizeDownloaded;
                    Platform.runLater(() -> showProgress(finalFileSizeDownloaded, fileSize));
                    log.debug("file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                outputStream.flush();
                Platform.runLater(() -> progress.setVisible(false));
            } catch (IOException e) {
                Platform.runLater(() -> progress.setVisible(false));
                throw e;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                // The return inside finally ends the method here for a stopped download, before
                // the error alert or the save dialog can be reached.
                if(stopDownload) {
                    tmpf.delete();
                    return;
                }
            }

        } catch (IOException e) {
            log.error(e.getMessage());
            // The alert is built on the FX thread, and the partial temporary file is removed so a
            // failed download leaves nothing behind.
            Platform.runLater(() -> new AlertDialog(stage.getOwner(), Alert.AlertType.ERROR, e.getMessage(), ButtonType.OK).showAndWait());
            if (tmpf != null) {
                tmpf.delete();
            }
            return;
        }
        File finalTmpf = tmpf;
        Platform.runLater(() -> {
            String title = Translation.translate("dialog.savefile");
            FileChooserDialog fcd = new FileChooserDialog(title, fileName, mimeTypes);
            File f = fcd.showSaveDialog(stage);
            if (f != null) {
                try {
                    // REPLACE_EXISTING overwrites a file the user picked; a cancelled chooser
                    // returns null and the temporary file is deleted instead.
                    Files.move(finalTmpf.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    log.error(e.getMessage());
                    new AlertDialog(stage.getOwner(), Alert.AlertType.ERROR, e.getMessage(), ButtonType.OK).showAndWait();
                }
            } else {
                finalTmpf.delete();
            }
        });
    }

}
