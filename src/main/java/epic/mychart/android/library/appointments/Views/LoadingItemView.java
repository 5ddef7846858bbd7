/*
 * A placeholder list row that shows the shared loading layout on a white background with the
 * generic loading message; it ignores any bound item, so it looks the same for every SectionItem.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.SectionItem;

public class LoadingItemView extends FrameLayout implements VisitGuideItemBindable {
    @Keep
    public LoadingItemView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public LoadingItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LoadingItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater li = LayoutInflater.from(getContext());
        // Inflated with no parent and added with match-parent width and wrap-content height, so
        // the row is only as tall as the loading layout.
        View view = li.inflate(R.layout.wp_loading_dialog, null);
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        view.setBackgroundColor(Color.WHITE);

        // The message is set in code, replacing whatever text the layout defines.
        TextView loadingMessage = (TextView)view.findViewById(R.id.wp_loading_message);
        loadingMessage.setText(getContext().getString(epic.mychart.android.library.R.string.wp_generic_loading_message));
    }

    @Override
    public void setViewModel(@NonNull SectionItem item) {
        // Empty; no need to populate any info in this view
    }
}
