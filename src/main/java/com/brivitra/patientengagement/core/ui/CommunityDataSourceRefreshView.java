package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * A banner telling that data from community organizations may be out of date. While a refresh runs it
 * shows a spinner; otherwise tapping it asks its delegate to refresh.
 */
public class CommunityDataSourceRefreshView extends LinearLayout {

    /**
     * The states of the community data shown in the banner.
     */
    public enum CommunityDataRefreshStatus {
        /** The data may be out of date and can be refreshed. */
        NORMAL,
        /** A refresh is running. */
        LOADING,
        /** The last refresh failed. */
        ERROR
    }

    /**
     * Receives taps on the banner.
     */
    public interface IOnRefreshBannerTappedDelegate {
        void onRefreshBannerTapped();
    }

    private static final float PADDING_DP = 12f;
    private static final float SPINNER_SIZE_DP = 20f;

    private TextView messageView;
    private ProgressBar spinner;
    private IOnRefreshBannerTappedDelegate delegate;
    /**
     * Starts as NORMAL, so taps reach the delegate until showStatus reports a refresh.
     */
    private CommunityDataRefreshStatus status = CommunityDataRefreshStatus.NORMAL;

    public CommunityDataSourceRefreshView(Context context) {
        super(context);
        init(context);
    }

    public CommunityDataSourceRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CommunityDataSourceRefreshView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) UiUtil.convertDpToPixels(context, PADDING_DP);
        setPadding(padding, padding, padding, padding);

        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        // A zero width with weight 1 gives the message all the room the spinner leaves.
        addView(messageView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        // The spinner stays GONE, taking no space, until showStatus reports LOADING.
        spinner.setVisibility(GONE);
        int spinnerSize = (int) UiUtil.convertDpToPixels(context, SPINNER_SIZE_DP);
        LayoutParams spinnerParams = new LayoutParams(spinnerSize, spinnerSize);
        spinnerParams.setMarginStart(padding);
        addView(spinner, spinnerParams);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing while a refresh is already running.
                if (delegate != null && status != CommunityDataRefreshStatus.LOADING) {
                    delegate.onRefreshBannerTapped();
                }
            }
        });
    }

    /**
     * @return true once a delegate has been bound.
     */
    public boolean isBound() {
        return delegate != null;
    }

    /**
     * Binds the delegate that is told of taps, and colors the banner.
     * @param delegate Receives taps on the banner.
     * @param backgroundColor The color behind the banner.
     * @param textColor The color of the banner's text.
     */
    public void bindDelegate(IOnRefreshBannerTappedDelegate delegate, int backgroundColor, int textColor) {
        // A later call replaces the delegate. Passing null stops passing taps on and makes isBound
        // false.
        this.delegate = delegate;
        setBackgroundColor(backgroundColor);
        messageView.setTextColor(textColor);
    }

    /**
     * Shows the banner's standard message for the status.
     * @param entityName The name of the data, in lower case, for example "test results".
     * @param status The state of the data.
     */
    public void showStatus(String entityName, CommunityDataRefreshStatus status) {
        int messageId;
        // A null status throws NullPointerException here. Any status not listed falls back to the
        // normal message.
        switch (status) {
            case LOADING:
                messageId = R.string.wp_community_refresh_banner_loading;
                break;
            case ERROR:
                messageId = R.string.wp_community_refresh_banner_error;
                break;
            case NORMAL:
            default:
                messageId = R.string.wp_community_refresh_banner_normal;
                break;
        }
        showStatus(entityName, messageId, status);
    }

    /**
     * Shows a message for the status.
     * @param entityName The name of the data, in lower case, for example "test results".
     * @param messageId The string resource of the message shown while the data is not loading; it may take
     *                  the entity name as its argument.
     * @param status The state of the data.
     */
    public void showStatus(String entityName, int messageId, CommunityDataRefreshStatus status) {
        // The status is stored first, so the click listener ignores taps for as long as it stays
        // LOADING.
        this.status = status;
        // While loading, the loading message always replaces messageId, so a caller's own message
        // shows only for NORMAL or ERROR.
        int shownMessageId = status == CommunityDataRefreshStatus.LOADING ? R.string.wp_community_refresh_banner_loading : messageId;
        // The entity name is passed as the format argument; a message without a placeholder
        // ignores it.
        messageView.setText(getContext().getString(shownMessageId, entityName));
        // The spinner and the ignored taps both follow the same LOADING status.
        spinner.setVisibility(status == CommunityDataRefreshStatus.LOADING ? VISIBLE : GONE);
    }
}
