/*
 * A "load more" row for a sectioned list: it builds a centered, accent-colored text label in code,
 * and a click anywhere on the row calls submit on the bound WaitListActionViewModel. Binding only
 * stores the model; nothing on screen depends on it.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.SectionItem;
import epic.mychart.android.library.appointments.viewmodels.WaitListActionViewModel;
import epic.mychart.android.library.utilities.Session;

public class LoadMoreItemView extends FrameLayout implements VisitGuideItemBindable {
    /**
     * Null until an item of the right type is bound; clicks are ignored while it is null.
     */
    @Nullable
    private WaitListActionViewModel viewModel;

    @Keep
    public LoadMoreItemView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public LoadMoreItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LoadMoreItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        TextView loadMoreText = new TextView(getContext());

        // Create a "Load more..." link button
        loadMoreText.setText(getContext().getString(R.string.wp_generic_load_more_message).toUpperCase());
        loadMoreText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        loadMoreText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        loadMoreText.setTextColor(Session.getServerAccentColor());

        // The dimension is a float in pixels and is rounded to the nearest whole pixel, for
        // example 15.6 becomes 16, then used on all four sides.
        int paddingSize = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_padding));
        loadMoreText.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

        addView(loadMoreText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Notify the view model when the "Load More" link is clicked
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener sits on the whole row rather than just the label, and it reads the
                // field at click time.
                if(viewModel == null) {
                    return;
                }

                viewModel.submit();
            }
        });
    }

    @Override
    public void setViewModel(@NonNull SectionItem item) {
        // Other item types are ignored, leaving any earlier model in place.
        if(item instanceof WaitListActionViewModel) {
            this.viewModel = (WaitListActionViewModel) item;
        }
    }
}
