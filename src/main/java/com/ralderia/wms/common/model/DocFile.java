/*
 * Holds one document file's name, temporary path and MIME type for JSON exchange under snake_case
 * names. It also defines constant MIME types, extensions and filter strings for seven formats.
 * Each filter string is built by putting an asterisk before an extension constant, so changing an
 * extension also changes its filter and its description.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DocFile {

    /**
     * MIME types for Word, Excel, CSV, PDF and HTML, each matching the FILE_EXTENSION constant
     * with the same suffix.
     */
    public static final String MIME_TYPE_DOC = "application/msword";
    public static final String MIME_TYPE_DOCX = "application/vnd.openxmlformats-officedocument" +
            ".wordprocessingml.document";
    public static final String MIME_TYPE_XLS = "application/vnd.ms-excel";
    public static final String MIME_TYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String MIME_TYPE_CSV = "text/csv";
    public static final String MIME_TYPE_PDF = "application/pdf";
    public static final String MIME_TYPE_HTML = "text/html";

    public static final String FILE_EXTENSION_DOC = ".doc";
    public static final String FILE_EXTENSION_DOCX = ".docx";
    public static final String FILE_EXTENSION_XLS = ".xls";
    public static final String FILE_EXTENSION_XLSX = ".xlsx";
    public static final String FILE_EXTENSION_CSV = ".csv";
    public static final String FILE_EXTENSION_PDF = ".pdf";
    public static final String FILE_EXTENSION_HTML = ".html";

    /**
     * Word and Excel descriptions wrap the pattern in a label, giving Word (*.doc). The CSV, PDF
     * and HTML descriptions are the bare pattern, so for those three the description and the
     * filter string are identical.
     */
    public static final String EXTENSION_FILTER_DESCRIPTION_DOC = "Word (*" + FILE_EXTENSION_DOC + ")";
    public static final String EXTENSION_FILTER_DESCRIPTION_DOCX = "Word (*" + FILE_EXTENSION_DOCX + ")";
    public static final String EXTENSION_FILTER_DESCRIPTION_XLS = "Excel (*" + FILE_EXTENSION_XLS + ")";
    public static final String EXTENSION_FILTER_DESCRIPTION_XLSX = "Excel (*" + FILE_EXTENSION_XLSX + ")";
    public static final String EXTENSION_FILTER_DESCRIPTION_CSV = "*" + FILE_EXTENSION_CSV;
    public static final String EXTENSION_FILTER_DESCRIPTION_PDF = "*" + FILE_EXTENSION_PDF;
    public static final String EXTENSION_FILTER_DESCRIPTION_HTML = "*" + FILE_EXTENSION_HTML;
    /**
     * Same text as EXTENSION_FILTER_ALL, for the catch-all entry.
     */
    public static final String EXTENSION_FILTER_DESCRIPTION_ALL = "*.*";

    /**
     * Patterns such as *.xlsx, one for each extension constant above.
     */
    public static final String EXTENSION_FILTER_DOC = "*" + FILE_EXTENSION_DOC;
    public static final String EXTENSION_FILTER_DOCX = "*" + FILE_EXTENSION_DOCX;
    public static final String EXTENSION_FILTER_XLS = "*" + FILE_EXTENSION_XLS;
    public static final String EXTENSION_FILTER_XLSX = "*" + FILE_EXTENSION_XLSX;
    public static final String EXTENSION_FILTER_CSV = "*" + FILE_EXTENSION_CSV;
    public static final String EXTENSION_FILTER_PDF = "*" + FILE_EXTENSION_PDF;
    public static final String EXTENSION_FILTER_HTML = "*" + FILE_EXTENSION_HTML;
    public static final String EXTENSION_FILTER_ALL = "*.*";

    /**
     * File name.
     */
    @JsonProperty("file_name")
    private String fileName;

    /**
     * Temporary file path.
     */
    @JsonProperty("tmp_file_path")
    private String tmpFilePath;

    /**
     * MIME type.
     */
    @JsonProperty("mime_type")
    private String mimeType;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTmpFilePath() {
        return tmpFilePath;
    }

    public void setTmpFilePath(String tmpFilePath) {
        this.tmpFilePath = tmpFilePath;
    }

    /**
     * Returned as stored; nothing here checks it against the MIME_TYPE constants.
     */
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

}
