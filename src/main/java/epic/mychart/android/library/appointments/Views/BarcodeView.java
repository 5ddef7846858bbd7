/*
 * Shows an appointment barcode between a header label and a key label, driven by an
 * AppointmentBarcodeViewModel. Each constructor inflates the layout into this frame and caches the
 * three child views. setViewModel then subscribes one listener each to the model's title,
 * barcodeImage and subtitle observables, and each listener updates only its own child view. A
 * square bitmap is scaled to a fixed side length. Any other bitmap is stretched to the image
 * view's laid-out width at a fixed height.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentBarcodeViewModel;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailItem;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.utilities.CurrencyFormatter;

public class BarcodeView extends FrameLayout implements VideoVisitBindable {

    private TextView headerLabel;
    private ImageView barcodeImage;
    private TextView keyLabel;

    @Keep
    public BarcodeView(Context context) {
        super(context);
        initViews();
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Passing this as the parent attaches the inflated layout to this view, so rootView is this
     * view and the lookups find its children; every constructor runs this before setViewModel can
     * touch the fields.
     */
    private void initViews() {
        View rootView = inflate(getContext(), R.layout.wp_barcode_view, this);
        headerLabel = rootView.findViewById(R.id.wp_barcode_header_label);
        barcodeImage = rootView.findViewById(R.id.wp_barcode_image_view);
        keyLabel = rootView.findViewById(R.id.wp_barcode_key_label);
    }

    /**
     * Items that are not barcode models are ignored and leave any current binding in place.
     */
    @Override
    public void setViewModel(AppointmentDetailItem viewModel) {
        if (!(viewModel instanceof AppointmentBarcodeViewModel)) {
            return;
        }

        AppointmentBarcodeViewModel barcodeViewModel = (AppointmentBarcodeViewModel) viewModel;

        // Runs before the three subscriptions, so a recycled view that receives a new model goes
        // through it on every call.
        PEBindingManager.unbind(this);

        barcodeViewModel.title.subscribe(this, new IPEChangeEventListener<BarcodeView, TextProvider>() {
            @Override
            public void onChange(BarcodeView barcodeView, TextProvider oldValue, TextProvider newValue) {
                updateHeaderLabel(barcodeView, oldValue, newValue);
            }

            public void updateHeaderLabel(final BarcodeView view, TextProvider oldValue, TextProvider newValue) {
                // A null provider passes null text instead of calling getText.
                CurrencyFormatter.setTextOrHide(view.headerLabel, newValue == null ? null : newValue.getText(view.getContext()));
            }
        });

        barcodeViewModel.barcodeImage.subscribe(this, new IPEChangeEventListener<BarcodeView, Bitmap>() {
            @Override
            public void onChange(BarcodeView barcodeView, Bitmap oldValue, Bitmap newValue) {
                updateBarcodeImage(barcodeView, oldValue, newValue);
            }

            public void updateBarcodeImage(final BarcodeView view, Bitmap oldValue, final Bitmap newValue) {
                if (newValue == null) {
                    // GONE also drops the image's layout space, so the labels close up around it.
                    view.barcodeImage.setVisibility(GONE);
                } else {
                    view.barcodeImage.setVisibility(VISIBLE);

                    // Equal sides pick the fixed-square path. A 300x300 bitmap is scaled to the 2D
                    // side dimension, which is rounded up at .5 by adding 0.5f and truncating, so
                    // 150.6px becomes 151.
                    if (newValue.getHeight() == newValue.getWidth()) {
                        //Square image; it's a 2D barcode.
                        int dimension = (int) (BarcodeView.this.getResources().getDimension(R.dimen.wp_appointment_2dbarcodeside) + 0.5f);
                        // Filtering is off, so scaling takes the nearest pixels and keeps the bar
                        // edges hard instead of blending them.
                        view.barcodeImage.setImageBitmap(Bitmap.createScaledBitmap(newValue, dimension, dimension, false));
                    } else {
                        //Not a square; it's a 1D barcode.
                        view.barcodeImage.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                        // The view's width is only known after layout, so the bitmap is scaled
                        // once a layout pass gives it a width; the listener then removes itself.
                        view.barcodeImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int width = view.barcodeImage.getWidth();
                                // A pass that reports no width yet returns early and keeps the
                                // listener registered, so a later pass can scale the bitmap.
                                if (width <= 0) {
                                    return;
                                }
                                view.barcodeImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // The fixed height is rounded the same way as the square side, so
                                // 80.4px becomes 80.
                                int height = (int) (BarcodeView.this.getResources().getDimension(R.dimen.wp_appointment_1dbarcodeheight) + 0.5f);
                                // A 600x100 bitmap in an image view 1080px wide becomes 1080
                                // pixels wide at the fixed height. Both values come from the
                                // latest layout and from the bitmap captured when this listener
                                // was added.
                                view.barcodeImage.setImageBitmap(Bitmap.createScaledBitmap(newValue, width, height, false));
                            }
                        });
                    }
                }
            }
        });

        barcodeViewModel.subtitle.subscribe(this, new IPEChangeEventListener<BarcodeView, TextProvider>() {
            @Override
            public void onChange(BarcodeView barcodeView, TextProvider oldValue, TextProvider newValue) {
                updateKeyLabel(barcodeView, oldValue, newValue);
            }

            public void updateKeyLabel(final BarcodeView view, TextProvider oldValue, TextProvider newValue) {
                CurrencyFormatter.setTextOrHide(view.keyLabel, newValue == null ? null : newValue.getText(view.getContext()));
            }
        });
    }

}
