package com.brivitra.patientengagement.pdfviewer.pdf;

/**
 * Told whether a PDF file could be shown.
 */
public interface IOnPdfLoadListener {

    /**
     * The reasons a PDF file cannot be shown.
     */
    enum PdfErrorCode {
        /** The device's Android version cannot render PDF files. */
        VERSION_NOT_SUPPORTED,
        /** The file is missing, unreadable or not a PDF. */
        INVALID_FILE
    }

    /**
     * The PDF file has loaded and is shown.
     */
    void onLoaded();

    /**
     * The PDF file cannot be shown.
     * @param errorCode Why it cannot be shown.
     */
    void onError(PdfErrorCode errorCode);
}
