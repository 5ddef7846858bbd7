package epic.mychart.android.library.customviews;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;

/**
 * A compound view which consists of a label and an icon
 * used to signify that this data came from an external organization
 */
public class ExternalDataCompoundLabel extends LinearLayout {
    private ImageView icon;
    private TextView label;


    public ExternalDataCompoundLabel(Context context) {
        super(context);
        initViews();
    }

    public ExternalDataCompoundLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ExternalDataCompoundLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * initializes the layout for the view
     */
    private void initViews() {
        // Inflating with this as the root attaches the layout's children to this LinearLayout.
        View v = inflate(getContext(), R.layout.wp_external_data_compound_label, this);


        icon = (ImageView) v.findViewById(R.id.wp_external_data_icon);
        label = (TextView) v.findViewById(R.id.wp_data_label);

        // An appearance of 0 applies no style resource.
        setLabel(null, 0);
        setShowExternalIcon(false);
    }

    /**
     * Sets the label string
     * @param labelString the string to use
     * @param appearance the text appearance style to apply
     */
    public void setLabel(String labelString, int appearance) {
        label.setText(labelString);
        // From Android M on, the text appearance can be set without a Context; older versions need
        // the deprecated overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            label.setTextAppearance(appearance);
        } else {
            //noinspection deprecation
            label.setTextAppearance(getContext(), appearance);
        }
    }

    /**
     * Sets the label icon to the organization icon
     * @param orgInfo the organization to use
     */
    public void setIcon(OrganizationInfo orgInfo) {
        CommunityUtil.loadOrganizationImage(getContext(), orgInfo, icon);
    }

    /**
     * Sets if the external icon should be visible or not
     * @param visible whether the icon should be visible
     */
    public void setShowExternalIcon(boolean visible) {
        icon.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Sets the size of the icon to the dimension specified
     * @param sizeResource dimension resource ID
     */
    public void setImageSizeResource(int sizeResource){
        // Rounded to the nearest pixel; the width and height are kept equal.
        int sizeInPx = Math.round(getContext().getResources().getDimension(sizeResource));
        // Changing the layout params in place does not request a layout, so the new size shows on
        // the next layout pass.
        icon.getLayoutParams().height = sizeInPx;
        icon.getLayoutParams().width = sizeInPx;
    }
}
