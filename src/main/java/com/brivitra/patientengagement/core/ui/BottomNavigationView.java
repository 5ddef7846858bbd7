/*
 * Builds a row of tappable tabs from a list of items, with one inflated item view and one holder
 * per item, each taking an equal weighted share of the layout. A holder sends taps on an
 * unselected tab back to this view. This view first forwards the item id to the registered
 * listener, then walks all holders to deselect the old tab and select the new one, animating label
 * size and icon margin. The holders keep each item's selected state and handle badge counts and
 * icon tinting. Badge updates do nothing until addItems has run and created holders.
 */
package com.brivitra.patientengagement.core.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom bottom navigation component
 */

public class BottomNavigationView extends LinearLayout implements INavigationItemClickListener {

    /**
     * Null until addItems runs; each call replaces the list, which keeps the same order as the
     * items passed in.
     */
    List<NavigationItemViewHolder> itemViewHolders;
    /**
     * Optional outside listener; while it is null, taps still move the selection but nothing
     * outside is told.
     */
    INavigationItemClickListener itemClickListener;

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
     * Adds the provided navigation items into the bottom navigation
     */
    public void addItems(List<NavigationItem> items, int activeItem, int selectedTint){
        // The unselected tint defaults to the disabled-button color, ripple is on, label color comes
        // from the tint, and the icon size comes from resources.
        addItems(items,
                activeItem,
                selectedTint,
                getContext().getResources().getColor(R.color.wp_button_disable),
                true,
                false,
                getContext().getResources().getDimensionPixelSize(R.dimen.wp_bottom_navigation_icon_size));
    }

    /**
     * Adds the provided navigation items into the bottom navigation
     */
    public void addItems(List<NavigationItem> items, int activeItem, int selectedTint, int unselectedTint, boolean useRipple, boolean useDefaultTextColor, int iconSize){
        itemViewHolders = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // MATCH_PARENT plus an equal weight of 1 for every item gives each item the same share of
        // the layout's length along its orientation; for example, four items each get a quarter.
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        itemParams.weight = 1.0f;

        for(int i = 0; i < items.size(); i++){
            // Inflating against this layout without attaching resolves the item's XML layout
            // params as LinearLayout ones; addView then swaps in itemParams.
            View view = inflater.inflate(R.layout.wp_gen_bottom_navigation_item, this, false);
            this.addView(view, itemParams);
            // The item whose id equals activeItem starts selected; if no id matches, none does,
            // and if several share it, all do. This view is passed as the holders' click listener,
            // so taps come back through onNavigationItemClicked.
            NavigationItemViewHolder nivh = new NavigationItemViewHolder(
                    items.get(i),
                    view,
                    items.get(i).id == activeItem,
                    selectedTint,
                    unselectedTint,
                    useRipple,
                    useDefaultTextColor,
                    iconSize,
                    this);
            itemViewHolders.add(nivh);
        }
    }

    /**
     * Registers the provided listener to this bottom navigation
     */
    public void setListener(INavigationItemClickListener listener){
        itemClickListener = listener;
    }

    @Override
    public void onNavigationItemClicked(int itemID) {
        // The listener runs before the selection loop, so during the callback the previous tab
        // still reports itself selected.
        if(itemClickListener != null){
            itemClickListener.onNavigationItemClicked(itemID);
        }

        // Update selection states
        for(int i = 0; i < itemViewHolders.size(); i++){
            // Only holders whose state actually changes are touched, so each animation runs once;
            // for example, tapping id 2 while id 1 is active deselects 1, selects 2 and leaves the
            // rest alone.
            if(itemViewHolders.get(i).isSelected && itemViewHolders.get(i).item.id != itemID){
                itemViewHolders.get(i).setSelected(false);
            }else if(!itemViewHolders.get(i).isSelected && itemViewHolders.get(i).item.id == itemID){
                itemViewHolders.get(i).setSelected(true);
            }
        }
    }

    /** Updates the count badge for the item with the provided ID to display the provided value */
    public void updateBadgeCount(int itemId, int count) {
        if (itemViewHolders != null) {
            for (int i = 0; i < itemViewHolders.size(); i++) {
                // Every holder whose id matches is updated, so items sharing an id share the same
                // badge.
                if (itemViewHolders.get(i).getItem().id == itemId) {
                    itemViewHolders.get(i).setBadgeCount(count);
                }
            }
        }
    }

    /**
     * Value holder for one tab; each constructor fills either a drawable or an image source, and
     * tintIcon checks the drawable first.
     */
    public static class NavigationItem {
        private int id;
        private String title;
        /**
         * Changed later through setBadgeCount; zero or a negative value hides the badge.
         */
        private int badgeCount;
        private Drawable iconDrawable;
        private IImageDataSource imageSource;

        public NavigationItem(int id, Drawable iconDrawable, String title, int badgeCount) {
            this.id = id;
            this.iconDrawable = iconDrawable;
            this.title = title;
            this.badgeCount = badgeCount;
        }
        public NavigationItem(int id, IImageDataSource imageSource, String title, int badgeCount){
            this.id = id;
            this.imageSource = imageSource;
            this.title = title;
            this.badgeCount = badgeCount;
        }
    }

    /**
     * Binds one NavigationItem to its inflated view and keeps that tab's selected state, which
     * setSelected and updateSelection change and onClick reads.
     */
    protected class NavigationItemViewHolder implements View.OnClickListener{

        private View itemView;
        private ImageLoaderImageView iconView;
        private TextView labelView;
        private TextView countView;

        private NavigationItem item;
        private boolean useDefaultTextColor;
        private boolean isSelected;
        private int selectedTint;
        private int unselectedTint;
        private INavigationItemClickListener clickListener;

        public NavigationItemViewHolder(NavigationItem item, View view, boolean isSelected,
                                        int selectedColor, int unselectedColor, boolean useRipple, boolean useDefaultTextColor,
                                        int iconSize,
                                        INavigationItemClickListener clickListener){
            this.item = item;
            itemView = view;
            this.isSelected = isSelected;
            this.clickListener = clickListener;
            this.selectedTint = selectedColor;
            this.unselectedTint = unselectedColor;
            this.useDefaultTextColor = useDefaultTextColor;

            // Setup view
            iconView = (ImageLoaderImageView) view.findViewById(R.id.wp_icon);
            // Update icon view to use configured width and height
            ViewGroup.LayoutParams iconLayoutParams = iconView.getLayoutParams();
            // iconSize is a pixel value applied to both dimensions, overriding the size from the
            // inflated layout.
            iconLayoutParams.width = iconSize;
            iconLayoutParams.height = iconSize;
            iconView.setLayoutParams(iconLayoutParams);
            labelView = (TextView) view.findViewById(R.id.wp_label);
            countView = (TextView) view.findViewById(R.id.wp_count);

            if(useRipple) {
                // The ripple uses the selected tint with no content or mask, so it spreads as far as
                // the parent allows.
                ColorStateList rippleColor = ColorStateList.valueOf(selectedTint);
                this.itemView.setBackground(new RippleDrawable(rippleColor, null, null));
            }

            // Setup listener
            itemView.setOnClickListener(this);

            // bindContent tints for the initial state; updateSelection with animate false then
            // sets the label color and tint again without animating, because the state already
            // matches.
            bindContent();
            updateSelection(isSelected, false);
        }
        public NavigationItem getItem(){
            return item;
        }

        /** Updates the count badge to display the provided count */
        public void setBadgeCount(int count) {
            // The item object is changed in place, so the outer view's items see the new count
            // too.
            item.badgeCount = count;
            bindContent();
        }

        public void setSelected(boolean selected){
            updateSelection(selected, true);
        }

        public void updateSelection(boolean selected, boolean animate){
            // Read on every call, so when useDefaultTextColor is set the label follows the theme's
            // secondary text color in both states.
            int textColor = UiUtil.getColorFromAttribute(labelView.getContext(), android.R.attr.textColorSecondary);

            if(selected){
                // Animate only on a real change from unselected to selected; isSelected is written
                // only at the end, so these checks still see the old state.
                if(animate && !isSelected){
                    animateTextSize(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_inactive),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_active));
                    animateTopMargin(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_inactive),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_active));
                }
                labelView.setTextColor(useDefaultTextColor ? textColor : selectedTint);
                tintIcon(selectedTint);

            }else{
                if(animate && isSelected){
                    animateTextSize(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_active),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_inactive));
                    animateTopMargin(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_active),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_inactive));
                }
                labelView.setTextColor(useDefaultTextColor ? textColor : unselectedTint);
                tintIcon(unselectedTint);
            }
            // Written last because both branches above compare against the previous state.
            this.isSelected = selected;
        }

        private void tintIcon(final int color){
            // Drawable icons are tinted in place and set directly; image-source icons are tinted
            // inside the processor handed to loadImage, so the tint lands on the loaded bitmap.
            if(item.iconDrawable != null){
                Drawable icon = item.iconDrawable;
                UiUtil.tintDrawable(icon, color);
                iconView.setImage(icon);
            }else if(item.imageSource != null){
                iconView.loadImage(item.imageSource, null, null, null, new ImageLoaderImageView.IImageProcessor() {
                    @Override
                    public Drawable process(BitmapDrawable bitmapDrawable) {
                        UiUtil.tintDrawable(bitmapDrawable, color);
                        return bitmapDrawable;
                    }
                });
            }else{
                // With neither kind of icon, the image is cleared.
                iconView.setImage(null);
            }
        }

        private void bindContent(){
            // This re-tints with the tint that matches the current selection state.
            tintIcon(isSelected ? selectedTint : unselectedTint);
            labelView.setText(item.title);
            // For example, a count of 3 shows "3"; zero or a negative count hides the badge with
            // INVISIBLE, which still keeps its space in the layout.
            if(item.badgeCount > 0) {
                countView.setVisibility(View.VISIBLE);
                countView.setText(item.badgeCount + "");
            } else {
                countView.setVisibility(View.INVISIBLE);
            }
        }

        private void animateTextSize(float fromSize, float toSize){

            // The sizes come from dimension resources in pixels, so the label is set with
            // COMPLEX_UNIT_PX; this and the margin animation both run for 300 ms and start
            // together.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(fromSize, toSize);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float) animation.getAnimatedValue();
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, animatedValue);
                }
            });
            valueAnimator.start();
        }

        private void animateTopMargin(float fromSize, float toSize){

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(fromSize, toSize);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float) animation.getAnimatedValue();
                    // The cast requires the icon's parent in the item layout to be a
                    // RelativeLayout; the margin is truncated to whole pixels on each frame.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
                    params.topMargin = (int)animatedValue;
                    iconView.setLayoutParams(params);
                }
            });
            valueAnimator.start();
        }

        @Override
        public void onClick(View view) {
            // Only allow the user to select a non-selected tab
            if(!isSelected) {
                // A tap on the already selected tab never reaches the listener; the holder's own
                // state is changed by the outer view, not here.
                clickListener.onNavigationItemClicked(item.id);
            }
        }
    }
}
