/*
 * Binds each test result header into one list row. The base adapter inflates the row layout given
 * to the constructor, createViewHolder looks up the row's child views, and bindViewHolder fills
 * them from a single TestResultHeader. A row shows the title, the ordering provider or a fallback
 * string, the result date, an abnormal icon and an unread indicator. Unread headers with preview
 * text also get a preview body and an optional photo. The external-data icons go through a shared
 * static helper that sets both icons on every call, so a recycled row never keeps an earlier
 * item's icon state.
 */
package epic.mychart.android.library.testresults;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseViewHolderAdapter;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.List;

/**
 * Adapter for the list of test result headers.
 */
public final class TestResultListAdapter extends BaseViewHolderAdapter<TestResultHeader> {

    /**
     * Caches the child views of one row so that binding does not search the view tree on every
     * pass.
     */
    private class ViewHolder {
        private View readIndicator;
        private TextView titleView;
        private ImageView abnormalIcon;
        private TextView subtitleView;
        private TextView dateView;
        private ProviderImageView photoView;
        private TextView previewBodyView;
        private ImageView externalDataIcon;
        private ImageView externalDataIconOnPhoto;
    }

    public TestResultListAdapter(Context context, List<TestResultHeader> headers) {
        super(context, R.layout.wp_tes_test_results_list_item, headers);
    }

    @Override
    protected Object createViewHolder(View view) {
        // A holder already stored as the view's tag is reused; otherwise each child is looked up
        // by its id in the row layout given to the constructor.
        ViewHolder viewHolder = (ViewHolder)view.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.readIndicator = view.findViewById(R.id.wp_testresultslistitem_read);
            viewHolder.titleView = (TextView)view.findViewById(R.id.wp_testresultslistitem_title);
            viewHolder.abnormalIcon = (ImageView)view.findViewById(R.id.wp_testresultslistitem_abnormal);
            viewHolder.subtitleView = (TextView)view.findViewById(R.id.wp_testresultslistitem_subtitle);
            viewHolder.dateView = (TextView)view.findViewById(R.id.wp_testresultslistitem_date);
            viewHolder.photoView = (ProviderImageView)view.findViewById(R.id.wp_testresultslistitem_photo);
            viewHolder.previewBodyView = (TextView)view.findViewById(R.id.wp_testresultslistitem_previewbody);
            viewHolder.externalDataIcon = (ImageView)view.findViewById(R.id.wp_external_data_icon);
            viewHolder.externalDataIconOnPhoto = (ImageView)view.findViewById(R.id.wp_external_data_icon_on_photo);
        }
        return viewHolder;
    }

    @Override
    protected void bindViewHolder(int i, TestResultHeader item, Object holder, Context context) {
        // The holder is the object that createViewHolder returned for this row, so this cast
        // depends on that pairing.
        ViewHolder viewHolder = (ViewHolder) holder;

        // The title shows the order name as returned by the header.
        viewHolder.titleView.setText(item.getOrderName());

        // A null or empty ordering provider falls back to a localized placeholder, so the subtitle
        // always shows some text.
        if (!StringUtils.isNullOrEmpty(item.getOrderedBy())) {
            viewHolder.subtitleView.setText(item.getOrderedBy());
        } else {
            viewHolder.subtitleView.setText(context.getString(R.string.wp_testresults_no_ordering_provider));
        }

        // With no result date the date text is cleared, so a recycled row does not keep the date
        // from an earlier item.
        if (item.getResultDate() != null) {
            viewHolder.dateView.setText(DateUtil.formatDate(this.context, item.getResultDate()));
        } else {
            viewHolder.dateView.setText("");
        }

        // INVISIBLE rather than GONE keeps the icon's space in the layout, whether or not the
        // result is abnormal.
        viewHolder.abnormalIcon.setVisibility(item.isAbnormal() ? View.VISIBLE : View.INVISIBLE);
        // The indicator is the reverse of the read flag: it is visible for unread headers and
        // hidden, with its space kept, once the header is read.
        viewHolder.readIndicator.setVisibility(item.isRead() ? View.INVISIBLE : View.VISIBLE);

        // All five conditions must hold for a preview. For example, a read result that has preview
        // text falls to the else branch and shows no preview body or photo.
        if (Session.hasCurrentFlag("LABDETAILS") && !StringUtils.isNullOrEmpty(item.getPreviewBody()) && !item.isHideDetails() && !item.isRead() && !item.getOrganization().isExternal()) {
            viewHolder.previewBodyView.setText(item.getPreviewBody());
            viewHolder.previewBodyView.setVisibility(View.VISIBLE);
            boolean hasPhotoData = false;
            // The photo is loaded only when a preview name is present; hasPhotoData then tells the
            // icon helper to use the overlay on the photo instead of the standalone icon.
            if (!StringUtils.isNullOrEmpty(item.getPreviewName())) {
                hasPhotoData = true;
                viewHolder.photoView.setVisibility(View.VISIBLE);
                viewHolder.photoView.loadImage(item, item.getPreviewName());

            } else {
                viewHolder.photoView.setVisibility(View.GONE);
            }
            applyExternalDataIconVisibility(viewHolder, item.getOrganization().isExternal(), hasPhotoData);
        } else {
            // Clearing the text and hiding the preview and photo resets a recycled row that showed
            // a preview for an earlier item.
            viewHolder.previewBodyView.setText("");
            viewHolder.previewBodyView.setVisibility(View.GONE);
            viewHolder.photoView.setVisibility(View.GONE);
            applyExternalDataIconVisibility(viewHolder, item.getOrganization().isExternal(), false);
        }
    }

    /**
     * Sets the external-data icons: the overlay on the photo when a photo is shown, otherwise the
     * standalone icon. The Boolean is unboxed here, so a null value
     * throws.
     */
    private static void applyExternalDataIconVisibility(ViewHolder viewHolder, Boolean isExternal, boolean hasPhotoData) {
        // For an external organization exactly one of the two icons is visible, and for a local
        // one neither is. Both are set in every branch because the row may be reused.
        if (isExternal) {
            if (hasPhotoData) {
                viewHolder.externalDataIcon.setVisibility(View.GONE);
                viewHolder.externalDataIconOnPhoto.setVisibility(View.VISIBLE);
            } else {
                viewHolder.externalDataIcon.setVisibility(View.VISIBLE);
                viewHolder.externalDataIconOnPhoto.setVisibility(View.GONE);
            }
        } else {
            viewHolder.externalDataIcon.setVisibility(View.GONE);
            viewHolder.externalDataIconOnPhoto.setVisibility(View.GONE);
        }
    }
}
