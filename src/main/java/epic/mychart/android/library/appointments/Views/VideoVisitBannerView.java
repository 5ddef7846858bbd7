package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailItem;
import epic.mychart.android.library.appointments.viewmodels.VideoVisitBannerPresenter;
import epic.mychart.android.library.customobjects.TextProvider;

/**
 * Shows the video visit banner of the appointment details page, its text bound to the
 * videoVisitMessage of a VideoVisitBannerPresenter.
 */
public class VideoVisitBannerView extends FrameLayout implements VideoVisitBindable {
    private TextView messageLabel;

    @Keep
    public VideoVisitBannerView(Context context) {
        super(context);
        initViews();
    }

    public VideoVisitBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VideoVisitBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // With this view as the root, the layout is attached as its child.
        View rootView = inflate(getContext(), R.layout.wp_video_visit_banner_view, this);
        messageLabel = rootView.findViewById(R.id.wp_video_visit_banner_label);
    }

    @Override
    public void setViewModel(AppointmentDetailItem viewModel) {
        // Items of any other type leave the banner and its existing binding unchanged.
        if (!(viewModel instanceof VideoVisitBannerPresenter)) {
            return;
        }
        VideoVisitBannerPresenter bannerViewModel = (VideoVisitBannerPresenter) viewModel;

        // Removes earlier bindings so only the new view model drives the banner.
        PEBindingManager.unbind(this);

        // The subscription is owned by this view, so the unbind call above removes it on the next
        // setViewModel.
        bannerViewModel.videoVisitMessage.subscribe(this, new IPEChangeEventListener<VideoVisitBannerView, TextProvider>() {
            @Override
            public void onChange(VideoVisitBannerView bannerView, TextProvider oldValue, TextProvider newValue) {
                // No message hides the banner.
                String text = newValue == null ? null : newValue.getText(bannerView.getContext());
                bannerView.messageLabel.setText(text);
                // An empty string hides the banner as well; it shows only when there is non-empty
                // text.
                bannerView.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
            }
        });
    }
}
