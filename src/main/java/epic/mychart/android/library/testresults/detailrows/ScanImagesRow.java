package epic.mychart.android.library.testresults.detailrows;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.customviews.PhotoViewerActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.springboard.ContextItem;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.TestScan;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.UiCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A row that contains associated images with a result, if any.
 */
public class ScanImagesRow extends DetailSection<TestResultDetail>
{
    // File extensions that can be previewed in the app.
    private static final String[] PREVIEWABLE_EXTENSIONS = {"jpg", "jpeg", "png", "pdf"};

    /**
     * Creates an instance of {@link ScanImagesRow}.
     *
     * @param testResultDetail The {@link TestResultDetail} item to display.
     * @param headerListener The listener for when the header should update.
     */
    public ScanImagesRow(TestResultDetail testResultDetail, SectionHeaderListener headerListener)
    {
        super(testResultDetail, headerListener);
    }

    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.wp_testdetail_images_row_title);
    }

    @Override
    protected View createContentView(Context context)
    {
        TestResultDetailItemRow itemRow = new TestResultDetailItemRow(context);

        // Add the scan images to the item row, if any.
        if (hasScanImages())
        {
            boolean omitSeparators = true;
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            for (final TestScan scan : item.getScans().getObjects())
            {
                // Passing false for attach keeps itemRow's layout params while letting addRowView
                // do the actual attaching.
                View scanRowView = layoutInflater.inflate(R.layout.wp_tes_scan_image_row, itemRow, false);

                // Associate the scan image to the ImageView and attempt to load its thumbnail.
                ImageView imageView = (ImageView)scanRowView.findViewById(R.id.wp_testresult_scan_image);
                loadScanThumbnail(imageView, scan);

                TextView scanOnView = (TextView)scanRowView.findViewById(R.id.wp_testresult_scan_on);
                scanOnView.setText(formatScanDate(context, scan));

                // In right-to-left layouts the arrow is mirrored horizontally so it points in the
                // reading direction.
                if (context.getResources().getBoolean(R.bool.wp_is_right_to_left))
                {
                    scanRowView.findViewById(R.id.wp_testresult_scan_image_arrow).setScaleX(-1);
                }

                scanRowView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openScan(v, scan);
                    }
                });

                // Only the first scan row hides its separator; the flag flips after the first
                // pass, so later rows keep theirs.
                if (omitSeparators)
                {
                    View separatorView = scanRowView.findViewById(R.id.wp_testresult_scan_image_separator);
                    separatorView.setVisibility(View.GONE);
                    omitSeparators = false;
                }

                itemRow.addRowView(scanRowView);
            }
        }

        // Add the FDI to the item row, if applicable.
        if (hasOrderLink())
        {
            final TextView orderLinkView = createOrderLinkView(context);
            orderLinkView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The captured context is later cast to Activity in openOrderFeature, so it
                    // must be an Activity.
                    openOrderFeature(context);
                }
            });

            itemRow.addRowView(orderLinkView);
        }

        return itemRow;
    }

    @Override
    public boolean hasHeader()
    {
        return true;
    }

    @Override
    public boolean hasContent()
    {
        // The row shows if either scans or an order link exist, so the scan list may be empty
        // here.
        return hasOrderLink() || hasScanImages();
    }

    /**
     * Checks whether or not this {@link TestResultDetail} item contains any associated images.
     *
     * @return {@code true} if this {@link TestResultDetail} item contains any associated images. {@code false} otherwise.
     */
    private boolean hasScanImages()
    {
        // Each step guards the next; the scan flag alone does not mean the list or its items are
        // non-null.
        return item.hasScans() && item.getScans() != null && item.getScans().getObjects() != null &&
               !item.getScans().getObjects().isEmpty();
    }

    /**
     * Checks whether or not this result item contains a FDI to a result order.
     *
     * @return {@code true} if this result item contains a FDI to a result order. {@code false} otherwise.
     */
    private boolean hasOrderLink()
    {
        return !TextHelper.isNullOrEmpty(item.getFdiid());
    }

    /**
     * Creates a view containing the order link to be used for this {@link TestResultDetail} item.
     *
     * @param context The current context.
     *
     * @return The instantiated view representing the order link.
     */
    private TextView createOrderLinkView(Context context)
    {
        TextView orderLinkView = new TextView(context);
        orderLinkView.setTextAppearance(context, R.style.WP_Text_Body);
        orderLinkView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        orderLinkView.setText(BrandingStrings.getString(context, BrandingStrings.BrandingStringType.TestResultDetailFDIRowBody));
        orderLinkView.setTextColor(UiCompat.getColorFromContext(context, R.color.wp_text_link));
        orderLinkView.setPaintFlags(orderLinkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        return orderLinkView;
    }

    /**
     * Attempts to open this {@link TestResultDetail} item's order link, if applicable.
     *
     * @param context The current context.
     */
    private void openOrderFeature(Context context)
    {
        // Both context items share the "1" value and carry the order ID and DAT that the
        // contextual FDI is launched with.
        List<ContextItem> contextualFdiContextItems = new ArrayList<>(2);
        contextualFdiContextItems.add(new ContextItem("1", "ORD", item.getEncryptedOrderId()));
        contextualFdiContextItems.add(new ContextItem("1", "DAT", item.getDateText()));
        CustomFeature feature = new CustomFeature();
        feature.setFdi(item.getFdiid(), false);
        feature.setType(CustomFeature.FeatureType.CONTEXTUAL_FDI);
        // This throws ClassCastException if the context is not an Activity.
        feature.launch((Activity)context, contextualFdiContextItems, item.getOrganization());
    }

    /**
     * Checks to see whether or not a particular file can be previewed using the supported client-side file preview.
     *
     * @param ext The extension of the file on the server.
     *
     * @return {@code true} if the file can be previewed. {@code false} otherwise.
     */
    private boolean isPreviewable(String ext)
    {
        // The case is folded before lookup, so "JPG" and "Pdf" both count as previewable.
        return Arrays.asList(PREVIEWABLE_EXTENSIONS).contains(TextHelper.toLowerCase(ext));
    }

    /**
     * Creates the string representing the date that the scan was taken.
     *
     * @param context The current context.
     * @param scan The {@link TestScan} associated with the date to display.
     *
     * @return A string representing the date the scan was taken.
     */
    private String formatScanDate(Context context, TestScan scan)
    {
        String scanDateString = DateUtil.formatStyled(context, scan.getScanDateTime(), DateUtil.DateStyle.MEDIUM_DATE_AND_TIME);
        return context.getString(R.string.wp_test_results_scanned_image_date, scanDateString);
    }

    /**
     * Loads the thumbnail for the given {@link TestScan} into the provided {@link ImageView}.
     *
     * @param imageView The {@link ImageView} that will hold the thumbnail's bitmap.
     * @param scan The {@link TestScan} associated with the thumbnail to display.
     */
    private void loadScanThumbnail(ImageView imageView, TestScan scan)
    {
        if (isPreviewable(scan.getFileType()))
        {
            // PDFs get a static icon rather than a decoded thumbnail.
            if (scan.getFileType().equalsIgnoreCase("pdf"))
            {
                imageView.setImageResource(R.drawable.wp_pdf_icon);
            }
            else
            {
                // The dimension is rounded to whole pixels, for example 48.6 becomes 49, and used
                // as the decode target size.
                int scanSize = Math.round(imageView.getResources().getDimension(R.dimen.wp_testdetail_scan_image_width_height));
                Bitmap bm = BitmapUtil.decodeBytes(scan.getData(), scanSize);
                // When decoding fails, the ImageView keeps whatever image the layout set.
                if (bm != null)
                {
                    imageView.setImageBitmap(bm);
                }
            }
        }
    }

    /**
     * Attempts to open the given {@link TestScan}, or offers to download it if it cannot be previewed.
     *
     * @param v The {@link View} whose onClickListener was triggered.
     * @param scan The {@link TestScan} that was clicked.
     */
    private void openScan(final View v, final TestScan scan)
    {
        // Files that cannot be previewed go through a yes/no download prompt instead of opening a
        // viewer.
        if (!isPreviewable(scan.getFileType()))
        {
            confirmPreviewDownload(v, scan);
        }
        else
        {
            if (scan.getFileType().equalsIgnoreCase("pdf"))
            {
                Intent intent = PdfViewerActivity.createIntent(v.getContext(), scan.getData(), scan.getFileName(), true, true, scan.getDcsId());
                v.getContext().startActivity(intent);
            }
            else
            {
                Uri thumbnailUri = CurrencyFormatter.getFileUri(scan.getFilePath());
                // When no URI can be made for the image path, the click does nothing.
                if (thumbnailUri != null)
                {
                    Intent intent = PhotoViewerActivity.createIntent(v.getContext(), thumbnailUri.getPath(), true, true, scan.getDcsId(), scan.getFileName(), null);
                    v.getContext().startActivity(intent);
                }
            }
        }
    }

    /**
     * Presents a dialog that asks if the user wants to preview a given file.
     *
     * @param v The View to create the dialog off of.
     * @param scan The {@link TestScan} to download.
     */
    private void confirmPreviewDownload(final View v, final TestScan scan)
    {
        // Passing 0 as the title resource means the dialog shows only its message.
        DialogHelper.showYesNoDialogFromResIds(v.getContext(), 0, R.string.wp_unable_to_preview_download, R.string.wp_generic_yes, R.string.wp_generic_no, new DialogHelper.YesNoListener()
        {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which)
            {
                downloadAndOpen(v, scan);
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which)
            {
            }

            @Override
            public void onDismiss(DialogInterface dialog)
            {

            }
        });
    }

    /**
     * Downloads the file for the given scan and tries to open it.
     *
     * @param v The View to create the snackbar off of.
     * @param scan The {@link TestScan} to download.
     */
    private void downloadAndOpen(final View v, final TestScan scan)
    {
        // Download needs a MyChartActivity; from any other context the click is silently ignored.
        if (v.getContext() instanceof MyChartActivity)
        {
            ActivityUtil.downloadFile((MyChartActivity)v.getContext(), getScanFileBaseName(scan), scan.getFileType(), scan.getFilePath(), new ActivityUtil.DownloadCallback()
            {
                @Override
                public void onSuccess()
                {
                    CurrencyFormatter.recordDownload(scan.getDcsId());
                }

                @Override
                public void onFailure()
                {
                    // Failure is reported against the tapped view, so the snackbar appears in that
                    // view's window.
                    Snackbar.make(v, R.string.wp_file_download_error, Snackbar.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Gets the "baseName" of a given scan. This is the name WITHOUT the file suffix.
     *
     * @param scan The scan in question to retrieve the base name from.
     *
     * @return The base name of the scan.
     */
    private String getScanFileBaseName(TestScan scan)
    {
        String scanName = scan.getFileName();
        // The suffix is only removed when it matches the scan's own extension; for example
        // "ct.scan.jpg" with jpg gives "ct.scan".
        if (scanName.endsWith("." + scan.getFileType()))
        {
            int i = scanName.lastIndexOf('.');
            scanName = scanName.substring(0, i);
        }
        return scanName;
    }
}
