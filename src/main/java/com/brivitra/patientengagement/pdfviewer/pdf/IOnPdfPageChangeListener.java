package com.brivitra.patientengagement.pdfviewer.pdf;

/**
 * Told which page of a PDF file is shown as the user scrolls.
 */
public interface IOnPdfPageChangeListener {
    /**
     * @param currentPage The zero-based index of the page shown.
     * @param totalPages The number of pages of the file.
     */
    void atPage(int currentPage, int totalPages);
}
