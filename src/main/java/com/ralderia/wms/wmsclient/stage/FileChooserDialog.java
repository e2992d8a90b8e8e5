/*
 * Wraps a JavaFX FileChooser that remembers its starting folder in Settings between uses and
 * builds its extension filters from the MIME types passed in. The constructor builds the filters
 * and, when exactly one MIME type is given, records its extension. showSaveDialog then appends
 * that extension if the chosen name lacks it. Both show methods store the chosen file's parent
 * folder, save Settings, and return null when the user cancels.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.config.Settings;

import java.io.File;

import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;

public class FileChooserDialog {
    private final FileChooser fileChooser = new FileChooser();
    /**
     * Set only when exactly one known MIME type is given; otherwise it stays null, which turns off
     * extension appending in showSaveDialog.
     */
    private String fileExtension;

    public FileChooserDialog(String title, String fileName, String... mimeTypes) {
        fileChooser.setTitle(title);
        String initialDirectory = Settings.getInstance().getDialogFileInitialDirectory();
        if (initialDirectory != null)
            fileChooser.setInitialDirectory(new File(initialDirectory));
        ExtensionFilter ef = null;
        // A null or empty MIME list yields one catch-all filter and leaves fileExtension null.
        if (mimeTypes == null || mimeTypes.length == 0) {
            ef = new ExtensionFilter("*.*", "*.*");
            fileChooser.getExtensionFilters().add(ef);
        } else {
            // Each type adds one filter in the given order. For example, {"text/csv",
            // "application/zip"} gives a csv filter and a catch-all filter, and no extension is
            // recorded because the length is two.
            for (String type : mimeTypes) {
                if (type.equals("text/csv")) {
                    ef = new ExtensionFilter("*.csv", "*.csv");
                    if (mimeTypes.length == 1)
                        fileExtension = ".csv";
                } else if (type.equals("application/msword")) {
                    ef = new ExtensionFilter("Word (*.doc)", "*.doc");
                    if (mimeTypes.length == 1)
                        fileExtension = ".doc";
                } else if (type.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                    ef = new ExtensionFilter("Word (*.docx)", "*.docx");
                    if (mimeTypes.length == 1)
                        fileExtension = ".docx";
                } else if (type.equals("application/vnd.ms-excel")) {
                    ef = new ExtensionFilter("Excel (*.xls)", "*.xls");
                    if (mimeTypes.length == 1)
                        fileExtension = ".xls";
                } else if (type.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                    ef = new ExtensionFilter("Excel (*.xlsx)", "*.xlsx");
                    if (mimeTypes.length == 1)
                        fileExtension = ".xlsx";
                } else
                    ef = new ExtensionFilter("*.*", "*.*");
                fileChooser.getExtensionFilters().add(ef);
            }
        }
        fileChooser.setInitialFileName(fileName);
    }

    public File showSaveDialog(Window owner) {
        File f = fileChooser.showSaveDialog(owner);
        if (f != null) {
            Settings.getInstance().setDialogFileInitialDirectory(f.getParent());
            Settings.getInstance().save();
            // append the extension when a single file type was requested and the name lacks it
            if (fileExtension != null) {
                // The check avoids a double suffix: with ".csv" expected, "report" becomes
                // "report.csv", while "report.csv" is kept as it is.
                if (!f.getName().endsWith(fileExtension))
                    f = new File(f.getAbsolutePath() + fileExtension);
            }
        }
        return f;
    }

    public File showOpenDialog(Window owner) {
        // No extension is added here; the file is returned exactly as the user picked it.
        File f = fileChooser.showOpenDialog(owner);

        if (f != null) {
            Settings.getInstance().setDialogFileInitialDirectory(f.getParent());
            Settings.getInstance().save();
        }
        return f;
    }
}
