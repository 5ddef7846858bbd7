/*
 * Shows one billing statement as a PDF. The statement comes from the arguments; loadStatement
 * posts an XML request to billing/statement, savePdf writes the returned bytes to a temporary
 * file, and showPdf hands that file's URI to a child PdfViewerFragment, which reports back through
 * onLoaded or onError. Only the m_loadedPdf flag survives a state save. The file reference lives
 * as long as this instance, and the file is deleted after a successful load and in onDestroy. On
 * an unsupported PDF version the user may save the file to Downloads, after a storage permission
 * request if needed.
 */
package epic.mychart.android.library.billing;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.pdfviewer.PdfViewerFragment;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.IOUtils;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A fragment used to display a billing statement.
 */
public class BillingStatementFragment extends MyChartFragment implements IOnPdfLoadListener
{
    ///
    /// Fields
    ///

    private static final String PDFVIEWER_FRAGMENT_TAG = "BillingStatementPdfFragment#PDFVIEWER";

    /**
     * Host activity that wants to know when the PDF is ready. It is set in onAttach only when the
     * context implements the interface; otherwise it stays null and showPdf skips the call.
     */
    private OnStatementReadyListener m_listener;

    /**
     * Temporary file holding the downloaded PDF, created lazily in savePdf and reused if already
     * present. It is not saved in the instance state, so a recreated fragment starts with null
     * here.
     */
    private File m_pdfFile;
    private boolean m_loadedPdf;
    /**
     * Guards showPdfViewer so the child viewer is added at most once per instance, even though
     * showPdf can run more than once.
     */
    private boolean m_pdfDisplayed;

    private View m_loadingView;

    private Statement m_billingStatement;
    private String m_billingAccountId;
    private BillSummary.BillingAccountType m_accountType;

    ///
    /// Create methods
    ///

    static BillingStatementFragment newInstance(Statement bill)
    {
        // A null bill leaves the bundle empty, so onViewCreated finds no statement and
        // loadStatement sends no request.
        BillingStatementFragment fragment = new BillingStatementFragment();
        Bundle args = new Bundle();
        if (bill != null) {
            args.putParcelable("epic.mychart.android.library.customactivities.WPPdfDisplayActivity#billingStatement", bill);
        }
        fragment.setArguments(args);
        return fragment;
    }

    ///
    /// Fragment overrides
    ///

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof OnStatementReadyListener) {
            m_listener = (OnStatementReadyListener) context;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.wp_pdf_viewer, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        m_loadingView = view.findViewById(R.id.wp_pdf_display_loading);

        Bundle args = getArguments();
        if (args != null)
        {
            m_billingStatement = args.getParcelable("epic.mychart.android.library.customactivities.WPPdfDisplayActivity#billingStatement");
            if (m_billingStatement != null) {
                m_billingAccountId = m_billingStatement.getAccountId();
                m_accountType = m_billingStatement.getAccountType();
            }
        }

        if (m_billingStatement != null && getActivity() != null) {
            String billDate = DateUtil.formatDate(getActivity(), m_billingStatement.getDate());
            getActivity().setTitle(billDate);
        }

        if (savedInstanceState != null) {
            m_loadedPdf = savedInstanceState.getBoolean("epic.mychart.loaded_pdf", false);
        }

        // A fetch happens unless a PDF was loaded and this same instance still holds the file.
        // After recreation m_loadedPdf may be true while m_pdfFile is null, so the statement is
        // requested again rather than reusing a file this object never had.
        if (!m_loadedPdf) {
            loadStatement();
        }
        else {
            if (m_pdfFile != null) {
                showPdf();
            }
            else {
                loadStatement();
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only the flag is saved; the PDF bytes and file reference are not, which is why
        // onViewCreated checks m_pdfFile before reusing it.
        outState.putBoolean("epic.mychart.loaded_pdf", m_loadedPdf);
    }

    /**
     * Delete the file on close if one exists
     */
    @Override
    public void onDestroy()
    {
        // deleteFile ignores a null or already removed file, so this call has no effect when
        // onLoaded has deleted it first.
        deleteFile(m_pdfFile);

        super.onDestroy();
    }

    ///
    /// Internal helpers
    ///

    /**
     * Writes the given PDF data out to a temporary file created from {@link PdfViewerActivity#createTempPdfFile()},
     * and notifies listeners that data is now present.
     * @param data      The PDF data.
     */
    private void savePdf(byte[] data)
    {
        m_loadedPdf = true;

        m_loadingView.setVisibility(View.GONE);

        FileOutputStream out = null;
        try
        {
            // Reuses the temporary file this instance already made, so repeated loads overwrite
            // the same file.
            if (m_pdfFile == null) { m_pdfFile = PdfViewerActivity.createTempPdfFile(); }
            out = new FileOutputStream(m_pdfFile);
            out.write(data);
            out.flush();

            showPdf();
        }
        catch(OutOfMemoryError oome) {
            displayOkAlertForFragment(R.string.wp_billing_insufficientmemoryerror, 0, true, new Object[0]);
        }
        catch(Exception e) {
            displayOkAlertForFragment(R.string.wp_billing_statementloadingerror, 0, true, new Object[0]);
        }
        finally
        {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Calls any listeners to indicate that the statement is now ready, and shows the pdf fragment.
     */
    private void showPdf()
    {
        // The listener is told on every call, while the viewer itself is added only the first
        // time.
        if (m_listener != null)
        {
            m_listener.onStatementReady();
        }

        if (!m_pdfDisplayed)
        {
            showPdfViewer();

            m_pdfDisplayed = true;
        }
    }

    /**
     * Creates and shows a {@link PdfViewerFragment} based on the PDF file stored when the statement loads.
     */
    private void showPdfViewer()
    {
        PdfViewerFragment pdfFragment;
        FragmentManager fm = getChildFragmentManager();
        // Looks up by tag first. After a configuration change the child fragment manager may
        // already hold a restored viewer, and adding a new one would stack two viewers in the same
        // container.
        pdfFragment = (PdfViewerFragment)fm.findFragmentByTag(PDFVIEWER_FRAGMENT_TAG);

        if (pdfFragment == null) {
            //Set the file
            pdfFragment = PdfViewerFragment.newInstance(Uri.fromFile(m_pdfFile));
        }

        // A fresh fragment is added under the tag; one already added is pointed at the current
        // file instead, for example after a second load rewrote it.
        if (!pdfFragment.isAdded()) {
            fm.beginTransaction().add(R.id.wp_pdf_viewer, pdfFragment, PDFVIEWER_FRAGMENT_TAG).commit();
        }
        else {
            pdfFragment.reloadPdfFile(Uri.fromFile(m_pdfFile));
        }
    }

    /**
     * Deletes the file indicated.  No exception is thrown if a null file, or a file which does not exist is
     * supplied.
     * @param file The file to delete.
     */
    private void deleteFile(File file)
    {
        if (file != null && file.exists())
        {
            file.delete();
        }
    }

    ///
    /// Interfaces
    ///

    public interface OnStatementReadyListener
    {
        /**
         * Called once the downloaded PDF data is written to a file and the display is starting.
         */
        void onStatementReady();
    }

    ///
    /// IOnPdfLoadListener methods
    ///

    //If our pdf file is loaded then let's delete the temp file.
    @Override
    public void onLoaded()
    {
        // Once the viewer reports a successful load, the temporary copy is removed.
        deleteFile(m_pdfFile);
    }

    //On error of the pdf file, we will let the user know if this is a version issue.
    @Override
    public void onError(PdfErrorCode errorCode)
    {
        // getView is null once the view is torn down; the Snackbar is then skipped, but the dialog
        // below may still be shown.
        View view = getView();
        if (view != null)
        {
            // Unsupported PDF versions get their own message, and every other error code gets the
            // generic load error. Both use LENGTH_INDEFINITE, so they stay until dismissed.
            if (errorCode == PdfErrorCode.VERSION_NOT_SUPPORTED)
            {
                Snackbar.make(view, com.brivitra.patientengagement.pdfviewer.R.string.wp_pdf_viewer_version_error, Snackbar.LENGTH_INDEFINITE).show();
            }
            else
            {
                Snackbar.make(view, com.brivitra.patientengagement.pdfviewer.R.string.wp_pdf_viewer_load_error, Snackbar.LENGTH_INDEFINITE).show();
            }
        }

        // Only for an unsupported version, and only when a file reference exists, is the user
        // offered to save the file to Downloads. The message names the organization from
        // ContextProvider.
        if (errorCode == PdfErrorCode.VERSION_NOT_SUPPORTED && m_pdfFile != null)
        {
            AlertUtil.AlertDialogFragment dialog = AlertUtil.createAlert(
                    ContextProvider.getInstance().getOrganizationContext(),
                    getString(com.brivitra.patientengagement.core.R.string.wp_pdf_download_title),
                    getString(com.brivitra.patientengagement.core.R.string.wp_pdf_download_message,
                            ContextProvider.getInstance().getOrganizationContext().getOrganization().getDisplayName()));
            // Yes routes to downloadPdfFile; Cancel goes to a handler with an empty body, so
            // nothing else happens.
            dialog.setPositiveButton(getString(com.brivitra.patientengagement.core.R.string.wp_pdf_yes_download), this::downloadPdfFile);
            dialog.setNegativeButton(getString(com.brivitra.patientengagement.core.R.string.wp_generic_cancel), (dialogInterface, which) -> onCancelDownload(dialogInterface, which));
            dialog.show(getFragmentManager(), null);
        }
    }

    private static void onCancelDownload(DialogInterface dialogInterface, int which) { }

    private  void downloadPdfFile(DialogInterface dialogInterface, int which)
    {
        // Saves at once if write permission is already granted. Otherwise it asks for the
        // permission with request code 100 and finishes in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            DeviceUtil.saveFileToDownloads(getContext(), m_pdfFile);
        }
        else
        {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Handles only the request this fragment made: code 100 with the storage permission first.
        // Results for any other code are ignored here.
        if (requestCode == 100 && permissions.length > 0 && grantResults.length > 0
                && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                DeviceUtil.saveFileToDownloads(getContext(), m_pdfFile);
            }
            else
            {
                ToastUtil.makeText(getContext(), com.brivitra.patientengagement.core.R.string.wp_pdf_no_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    ///
    /// Service methods
    ///

    /**
     * Loads the PDF version of this statement from the server.
     */
    private void loadStatement()
    {
        // Nothing is requested without a statement or when the host is not a MyChartActivity,
        // which ServiceTask needs. The loading view then stays visible.
        if (m_billingStatement != null && getActivity() instanceof MyChartActivity)
        {
            ServiceTask<String> task = new ServiceTask<>((MyChartActivity)getActivity(), new ServiceCallback<String>()
            {
                @Override
                public void onSuccess(String response)
                {
                    // The response is XML. Its BillingStatementResponse element is parsed, and the
                    // statement blob is handed to savePdf as the PDF bytes.
                    BillingStatementResponse statementResponse = XmlUtils.parseObject(response, "BillingStatementResponse", BillingStatementResponse.class);
                    savePdf(statementResponse.getStatementBlob());
                }

                @Override
                public void onFailure(ServiceResult error)
                {
                    if (getActivity() instanceof MyChartActivity)
                    {
                        ((MyChartActivity) getActivity()).handleServiceError(error, true);
                    }
                }
            });
            task.setService(ServiceTask.ServiceVersion.MyChart_2012_Service);
            task.post("billing/statement", buildStatementRequest(m_billingStatement), -1);
        }
    }

    /**
     * Helper method for building the XML request.
     */
    private String buildStatementRequest(Statement statement)
    {
        String xml = "";

        try
        {
            XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2012_Service);
            writer.startUtf8Document();
            writer.startElement("BillingStatementRequest");

            // Account type is sent as its enum ordinal, so reordering the BillingAccountType
            // constants changes what the server receives.
            writer.writeElement("BillingAccountID", m_billingAccountId);
            writer.writeElement("BillingAccountType", Integer.toString(m_accountType.ordinal()));
            // A proxy user sends an empty patient index; anyone else sends the local user index,
            // for example index 2 is written as "2".
            writer.writeElement("BillingPatientIndex", Session.isUserProxy() ? "" : Integer.toString(Session.getLocalUserIndex()));

            writer.writeElement("BillNumber", statement.getBillNumber());

            writer.endElement("BillingStatementRequest");

            writer.endDocument();

            xml = writer.toString();
        }
        catch(IOException e) { }

        return xml;
    }
}
