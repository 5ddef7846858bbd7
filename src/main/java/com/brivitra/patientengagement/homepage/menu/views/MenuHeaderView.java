package com.brivitra.patientengagement.homepage.menu.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.R;

/**
 * A combined view used to draw a header in the navigation menu.
 */
public class MenuHeaderView extends LinearLayout {
    private TextView titleView;
    private View backgroundView;

    /**
     * @param first the first item to compare
     * @param second the second item to compare
     * @return true if first and second's titles are the same
     */
    public static boolean isSameHeader(HeaderItem first, HeaderItem second) {
        // A null header or a null title on either side never matches, so two untitled headers
        // count as different; titles are compared as strings ignoring case.
        return first != null && first.getTitle() != null && second != null && second.getTitle() != null
                && second.getTitle().toString().equalsIgnoreCase(first.getTitle().toString());
    }

    public MenuHeaderView(Context context) {
        super(context);
    }

    public MenuHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Children are looked up lazily on first bind because these constructors do not inflate
     * anything; the layout must already hold these ids.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.wp_menu_header_text);
        backgroundView = findViewById(R.id.wp_content_header);
    }

    /**
     * @param headerItem the data source to bind
     * @param menuPerson the person whose color tints the header background
     */
    public void bind(HeaderItem headerItem, IPEPerson menuPerson) {
        if (titleView == null) {
            initViews();
        }

        // menuPerson must not be null; its color is reused with only the alpha replaced.
        int personColor = menuPerson.getColor(getContext());
        // 76 of 255 is about 30% alpha, so the person color shows as a light tint under the black
        // title.
        backgroundView.setBackgroundColor(Color.argb(
                76, /* 30% alpha */
                Color.red(personColor), Color.green(personColor), Color.blue(personColor)));
        titleView.setText(headerItem.getTitle());
        titleView.setTextColor(titleView.getContext().getResources().getColor(R.color.wp_Black));

        // The content description is built from the text the TextView holds after setText, so it
        // must stay below that call.
        titleView.setContentDescription(titleView.getContext().getResources().getString(R.string.wp_homepage_accessibility_menu_group, titleView.getText()));
    }

    /**
     * The interface that should be used as the basis of any data source used in conjunction with this view.
     */
    public interface HeaderItem {
        /**
         * @return the title to be displayed in the header
         */
        CharSequence getTitle();
    }
}
