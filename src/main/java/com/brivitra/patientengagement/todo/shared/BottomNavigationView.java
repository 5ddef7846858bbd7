/*
 * Builds a row of equally weighted tab views from NavigationItem entries and tracks which one is
 * selected. Each NavigationItemView routes its click to the outer view's accept, which first tells
 * the external listener and then flips selection states, animating label size and icon margin over
 * 300 ms. The tint color is read when item views are built and whenever they change state, so
 * setTintColor must run before setItems. Badge counts are updated by id through setItemCount.
 */
package com.brivitra.patientengagement.todo.shared;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.util.ArrayList;
import java.util.List;

public class BottomNavigationView extends LinearLayout implements IntValueCallback {

    /**
     * Plain tab data: id is what listeners get back, and count feeds the badge, which bind shows
     * only when it is above zero.
     */
    public static class NavigationItem {

        private int id;
        private Drawable icon;
        private String label;
        private int count;

        public NavigationItem(int id, Drawable icon, String label, int count) {
            this.id = id;
            this.icon = icon;
            this.label = label;
            this.count = count;
        }
    }

    private List<NavigationItemView> items;
    private IntValueCallback listener;
    /**
     * -1 means no tint, and then the ripple and the tinted selected look are skipped. Because -1
     * is also the packed ARGB value of opaque white, white cannot serve as a tint.
     */
    private int tintColor = -1;

    /**
     * Wraps one inflated tab view and keeps its selected state; its listener is the outer
     * BottomNavigationView, not the external one.
     */
    protected class NavigationItemView implements View.OnClickListener {

        private NavigationItem item;
        private boolean selected;
        private ImageView iconView;
        private TextView labelView;
        private TextView countView;
        private IntValueCallback listener;

        NavigationItemView(NavigationItem item, View view, boolean selected, IntValueCallback listener) {
            this.item = item;
            this.selected = selected;
            this.listener = listener;

            iconView = (ImageView) view.findViewById(R.id.wp_icon);
            labelView = (TextView) view.findViewById(R.id.wp_label);
            countView = (TextView) view.findViewById(R.id.wp_count);

            // Gives the tab a ripple background in the tint color; with no tint, the view keeps
            // the background it already had.
            if (tintColor != -1) {
                ColorStateList colorStateList = ColorStateList.valueOf(tintColor);
                view.setBackground(new RippleDrawable(colorStateList, null, null));
            }

            view.setOnClickListener(this);

            // bind puts the plain icon in place, and updateSelected then swaps in the tinted or
            // grey copy without animation.
            bind();
            updateSelected(selected, false);
        }

        NavigationItem getItem() {
            return this.item;
        }

        /**
         * Stores the new count on the shared NavigationItem, then rebinds the label, icon and
         * badge from it.
         */
        void setCount(int count) {
            this.item.count = count;
            bind();
        }

        public void setSelected(boolean selected) {
            updateSelected(selected, true);
        }

        /**
         * Size and margin animate only when animate is set and the state really changes.
         * this.selected holds the old state until the last line, which is what makes that test
         * work. Colors are applied on every call.
         */
        void updateSelected(boolean selected, boolean animate) {

            if (selected) {

                if (animate && !this.selected) {

                    // getDimension returns pixels, which matches the pixel unit that
                    // animateTextSize applies.
                    float startPx = labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_inactive);
                    float endPx = labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_active);
                    animateTextSize(startPx, endPx);

                    startPx = labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_inactive);
                    endPx = labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_active);
                    animateTopMargin(startPx, endPx);
                }

                if (tintColor != -1) {
                    labelView.setTextColor(tintColor);
                    iconView.setImageDrawable(TodoHelper.DrawableTinter.tintDrawable(this.item.icon, tintColor));
                }

            } else {

                if (animate && this.selected) {

                    float startPx = labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_active);
                    float endPx = labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_inactive);
                    animateTextSize(startPx, endPx);

                    startPx = labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_active);
                    endPx = labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_inactive);
                    animateTopMargin(startPx, endPx);
                }

                // Unselected tabs always use the disabled color, whether or not a tint is set.
                int color = ContextCompat.getColor(getContext(), R.color.wp_button_disable);
                labelView.setTextColor(color);
                iconView.setImageDrawable(TodoHelper.DrawableTinter.tintDrawable(this.item.icon, color));
            }

            this.selected = selected;
        }

        private void bind() {
            iconView.setImageDrawable(this.item.icon);
            labelView.setText(this.item.label);

            // INVISIBLE rather than GONE keeps the badge's space, so the tab does not shift when
            // the count drops to zero.
            if (this.item.count > 0) {
                countView.setVisibility(View.VISIBLE);
                countView.setText("" + this.item.count);
            } else {
                countView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Runs for 300 ms. The values are already in pixels, so COMPLEX_UNIT_PX stops them being
         * scaled a second time.
         */
        private void animateTextSize(float start, float end) {
            ValueAnimator animator = ValueAnimator.ofFloat(start, end);
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float v = (float) animation.getAnimatedValue();
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, v);
                }
            });
            animator.start();
        }

        private void animateTopMargin(float start, float end) {
            ValueAnimator animator = ValueAnimator.ofFloat(start, end);
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float v = (float) animation.getAnimatedValue();

                    // The cast requires the icon's parent in the item layout to be a
                    // RelativeLayout. setLayoutParams requests the new layout pass. The float is
                    // truncated, so 12.7 becomes 12.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
                    params.topMargin = (int) v;
                    iconView.setLayoutParams(params);
                }
            });
            animator.start();
        }


        @Override
        public void onClick(View view) {
            // Clicks on the already selected tab are ignored, so the listener only hears about
            // changes.
            if (!selected) {
                listener.accept(item.id);
            }
        }
    }

    public BottomNavigationView(Context context) {
        super(context);
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Inflates one tab per item and marks the one whose id equals selectedId; if no id matches, no
     * tab is selected. Every tab gets weight 1, so the tabs split the row evenly.
     */
    public void setItems(List<NavigationItem> items, int selectedId) {

        this.items = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        params.weight = 1.0f;

        for (int i = 0; i < items.size(); i++) {
            // attachToRoot is false so the view can be added with the weighted params on the next
            // line.
            View itemView = inflater.inflate(R.layout.wp_todo_bottom_navigation_item, this, false);
            addView(itemView, params);

            // Passes this as the listener, so clicks go through accept, which updates every tab's
            // state.
            this.items.add(new NavigationItemView(items.get(i), itemView, items.get(i).id == selectedId, this));
        }
    }

    public void setListener(IntValueCallback listener) {
        this.listener = listener;
    }

    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
    }

    /**
     * Updates every tab with a matching id; before setItems has run, it does nothing.
     */
    public void setItemCount(int itemId, int count) {
        if (this.items != null) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).getItem().id == itemId) {
                    this.items.get(i).setCount(count);
                }
            }
        }
    }

    /**
     * The external listener is told first, before any tab changes state. Example: with tabs 1, 2
     * and 3 and tab 1 selected, accept(3) deselects tab 1 and selects tab 3, both animated, and
     * leaves tab 2 untouched.
     */
    @Override
    public void accept(int id) {
        if (this.listener != null) {
            this.listener.accept(id);
        }

        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).selected && this.items.get(i).item.id != id) {
                this.items.get(i).setSelected(false);
            } else if (!this.items.get(i).selected && this.items.get(i).item.id == id) {
                this.items.get(i).setSelected(true);
            }
        }
    }


}
