/*
 * Lays out the user's selectable persons as centered rows of picture tiles and, on the first tap,
 * fades everything out and reports the choice. refreshLayout builds the rows but needs both a user
 * context from bind and a measured width from the global layout listener; whichever arrives last
 * triggers the build. Each row is a RelativeLayout added to the person list, and each tile is
 * placed by its start margin alone. The holders made during a build are kept so selectPerson can
 * fade them all, and the listener then receives the person and the tapped tile view.
 */
package com.brivitra.patientengagement.homepage.splashscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.R;

import java.util.ArrayList;
import java.util.List;

public class ProxySplashScreenSelectionView extends FrameLayout {

    /**
     * Receives the chosen person together with the tapped tile, so the receiver can find where on
     * screen the selection happened.
     */
    public interface ProxySelectionListener {
        void onProxySelected(IPEPerson person, View imageView);
    }

    /**
     * Wraps one inflated tile, holding its picture and name label; used outside any RecyclerView,
     * both for grid tiles and for the copy that ProxySplashScreenView animates.
     */
    public static class PersonViewHolder extends RecyclerView.ViewHolder {
        protected PersonImageView image;
        protected TextView label;

        public PersonViewHolder(View itemView) {
            super(itemView);
            image = (PersonImageView)itemView.findViewById(R.id.wp_person_image);
            label = (TextView)itemView.findViewById(R.id.wp_person_label);
        }

        public void bind(IPEPerson person) {
            image.setPerson(person, HomePageDimens.getAdjustedHeaderWidth(image.getContext()));
            label.setText(person.getDisplayName(label.getContext(), true));
            label.setTextColor(person.getTextColor(label.getContext()));
        }

        public void hideLabel() {
            label.setVisibility(View.GONE);
        }

        public void fadeOut() {
            AlphaAnimation animation = new AlphaAnimation(1f, 0);
            animation.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // A view animation does not keep its final alpha, so the tile is hidden at the
                    // end to stop it reappearing at full opacity; INVISIBLE keeps its space so the
                    // rows do not shift.
                    itemView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            itemView.startAnimation(animation);
        }

        /**
         * Exposes the picture so a caller can resize it apart from the label.
         */
        public View getImageView() {
            return image;
        }
    }

    public ProxySplashScreenSelectionView(Context context) {
        super(context);
        init();
    }

    public ProxySplashScreenSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProxySplashScreenSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected UserContext m_userContext;

    protected FrameLayout m_container;

    protected TextView m_titleLabel;

    protected TextView m_subtitleLabel;

    protected LinearLayout m_personList;

    /**
     * Holds only the holders from the latest build, since each rebuild clears it.
     */
    protected List<PersonViewHolder> m_items = new ArrayList<>();

    /**
     * Last measured positive width in pixels; zero until the first layout pass, and while zero no
     * rows are built.
     */
    protected int m_width;

    private ScrollView m_scrollView;

    private ProxySelectionListener m_listener;

    private void init() {
        // Inflated without a parent, so it is added explicitly at match-parent size to fill this
        // view.
        m_container = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen_selection_view, null);
        addView(m_container, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = ProxySplashScreenSelectionView.this.getMeasuredWidth();
                // Rebuilds only when the width actually changes, so later layout passes, including
                // the ones the rebuild itself causes, do not loop.
                if (width > 0 && width != m_width) {
                    m_width = width;
                    refreshLayout();
                }
            }
        });
    }

    /**
     * Looked up lazily on the first refresh; the ids live in the inflated container layout.
     */
    protected void bindLabels() {
        m_titleLabel = (TextView)findViewById(R.id.wp_select_patient_label);
        m_subtitleLabel = (TextView)findViewById(R.id.wp_select_patient_sublabel);
        m_personList = (LinearLayout)findViewById(R.id.wp_person_list);
        m_scrollView = (ScrollView)findViewById(R.id.wp_scroll_view);
    }

    /**
     * May run before or after the first layout pass; if the width is still zero, refreshLayout
     * returns and the layout listener builds the rows later.
     */
    public void bind(UserContext userContext, ProxySelectionListener listener) {
        m_userContext = userContext;
        m_listener = listener;
        refreshLayout();
    }

    protected void refreshLayout() {
        if (m_userContext == null) {
            return;
        }
        // Labels are bound even when the width is unknown, so setTitleTopMargin works right after
        // bind.
        if (m_titleLabel == null) {
            bindLabels();
        }
        if (m_width == 0) {
            return;
        }
        updateTitles();

        final int itemWidth = HomePageDimens.getProxySelectionItemWidth(getContext());
        // The gap between tiles is three general margins.
        final int margin = 3 * HomePageDimens.getGeneralMargin(getContext());
        // Tiles per row are the whole tile widths that fit, capped at the number of persons;
        // m_width / itemWidth is already integer division.
        int count = (int) Math.min(Math.floor(m_width / itemWidth), m_userContext.getSelectablePersons().size());

        int remainder = m_width - (itemWidth * count);
        int remainderWithMargins = remainder - (margin * (count - 1));
        // If fewer than two gaps remain for the outer edges, one tile is dropped from every row.
        // Example: width 1000, tile 200, gap 30, six persons: count 5 leaves 0 - 4 * 30 = -120,
        // below 60, so count becomes 4, remainder 200 and leftover 200 - 3 * 30 = 110.
        if (remainderWithMargins < 2 * margin) {
            count--;
            remainder = m_width - (itemWidth * count);
            remainderWithMargins = remainder - (margin * (count - 1));
        }
        // Half the leftover goes before the first tile, centering the row; in the example the
        // start margin is 55.
        int startMargin = remainderWithMargins / 2;

        // Every refresh rebuilds from scratch, dropping the old tiles and holders.
        m_items.clear();
        m_personList.removeAllViews();
        int i = 0;
        // The first row is always added; with clipping off, tiles may draw beyond the row's
        // bounds.
        RelativeLayout layout = new RelativeLayout(getContext());
        layout.setClipChildren(false);
        m_personList.addView(layout, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int idx = 0; idx < m_userContext.getSelectablePersons().size(); idx++) {
            final IPEPerson person = m_userContext.getSelectablePersons().get(idx);
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen_selection_item_view, null, false);
            addPersonItem(itemView, person);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPerson(person, v);
                }
            });
            // Tile i in a row starts at startMargin plus i tile widths and i gaps; with the
            // example numbers the four tiles start at 55, 285, 515 and 745.
            params.setMarginStart((itemWidth * i) + startMargin + (margin * i));
            layout.addView(itemView, params);
            i++;
            // After a full row a new one is started only if persons remain, so no empty row trails
            // the list; later rows sit one general margin below the previous one.
            if (i == count) {
                if (idx < m_userContext.getSelectablePersons().size() - 1) {
                    layout = new RelativeLayout(getContext());
                    layout.setClipChildren(false);
                    LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    innerParams.topMargin = HomePageDimens.getGeneralMargin(getContext());
                    m_personList.addView(layout, innerParams);
                }
                // Resetting i restarts the margin sequence for the next row.
                i = 0;
            }
        }
    }

    protected void updateTitles() {
        m_titleLabel.setText(R.string.wp_home_choose_someone_to_begin);
        m_titleLabel.setTextColor(m_userContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BRAND_PRIMARY));
        // The subheader is formatted with the switch-accounts string for a user who is not a proxy
        // user and with the switch-patients string otherwise.
        m_subtitleLabel.setText(getContext().getResources().getString(R.string.wp_home_select_patient_subheader, getContext().getResources().getString(!m_userContext.getUser().isProxyUser() ? R.string.wp_home_header_switch_accounts : R.string.wp_home_header_switch_patients)));
    }

    protected void addPersonItem(View itemView, final IPEPerson person) {
        PersonViewHolder holder = new PersonViewHolder(itemView);
        m_items.add(holder);
        holder.bind(person);
    }

    /**
     * Set by the first selection and never cleared here, so every later tap is ignored for the
     * life of this view.
     */
    private IPEPerson m_selectedPerson;

    protected void selectPerson(IPEPerson person, final View v) {
        if (m_selectedPerson != null) {
            return;
        }
        m_selectedPerson = person;
        // Consuming every touch on the scroll view freezes scrolling while the selection animates.
        m_scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        for (PersonViewHolder item: m_items) {
            item.fadeOut();
        }
        // Title and subtitle fade over the same 250 ms as the tiles, and each is hidden when its
        // fade ends.
        AlphaAnimation animation = new AlphaAnimation(1f, 0);
        animation.setDuration(250);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                m_titleLabel.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        m_titleLabel.startAnimation(animation);
        AlphaAnimation subAnimation = new AlphaAnimation(1f, 0);
        subAnimation.setDuration(250);
        subAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                m_subtitleLabel.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        m_subtitleLabel.startAnimation(subAnimation);
        // The listener is told at once, while the fades are still running, and gets the tapped
        // tile view rather than its picture.
        if (m_listener != null) {
            m_listener.onProxySelected(person, v);
        }
    }

    public void setTitleTopMargin(int topMargin) {
        // Assumes the title's parent is a LinearLayout and that the labels are bound, which
        // refreshLayout does once a user context is set.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)m_titleLabel.getLayoutParams();
        params.topMargin = topMargin;
        m_titleLabel.setLayoutParams(params);
    }

    /**
     * Returns the subtitle, the lower of the two title labels, which the host uses as an
     * accessibility traversal anchor.
     */
    public View getLastTitleLabel() {
        return m_subtitleLabel;
    }
}
