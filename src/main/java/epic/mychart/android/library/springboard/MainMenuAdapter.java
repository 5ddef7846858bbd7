/*
 * Builds and fills one menu-grid cell per springboard item, reusing a recycled view when one is
 * passed in. Child views are looked up once and kept in a ViewHolder stored as a view tag, and the
 * item itself goes under a second tag. getView sets the icon, badge, title, click handling and
 * staggered pop-in animations. getItemForView and updateBadgeForView read those tags back later,
 * so they only work on views that getView has already bound.
 */
package epic.mychart.android.library.springboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.List;
import java.util.Map;

/**
 * This adapter creates the views for the main menu grid.
 */
class MainMenuAdapter {

    /**
     * Indexed directly by getView's position, so every position the caller asks for must be within
     * this list's bounds.
     */
    private final List<ISpringboardItem> items;
    /**
     * Used for inflation, icons, intents and animations, and as the context that launches an item
     * when it is tapped.
     */
    private final Activity activity;

    MainMenuAdapter(Activity activity, List<ISpringboardItem> items) {
        this.items = items;
        this.activity = activity;
    }

    /**
     * Simple container for common grid item views.
     */
    private class ViewHolder {
        ImageView imageView;
        TextView badgeView;
        TextView labelView;
    }

    /**
     * Create the view for the menu
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled cell; reusing it skips inflation, and its holder
        // tag is normally already set.
        View view = convertView;

        // Inflate!
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            // API level 17 (JELLY_BEAN_MR1) gets its own layout variant; every other level uses
            // the shared layout.
            int layoutId = Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                    R.layout.wp_spr_main_menu_button_v17 : R.layout.wp_spr_main_menu_button;
            // attachToRoot is false, so the parent only supplies layout params and the caller adds
            // the view.
            view = inflater.inflate(layoutId, parent, false);
        }

        // Get the holder
        ViewHolder holder = (ViewHolder) view.getTag(R.id.wp_key_tag_viewholder);
        // A view without a holder tag gets its three child lookups done once here and cached for
        // later binds.
        if (holder == null) {
            holder = new ViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.MainMenuButton_Image);
            holder.badgeView = (TextView) view.findViewById(R.id.MainMenuButton_Badge);
            holder.labelView = (TextView) view.findViewById(R.id.MainMenuButton_Text);

            // Save holder
            view.setTag(R.id.wp_key_tag_viewholder, holder);
        }

        // items.get throws IndexOutOfBoundsException for a position outside the list.
        final ISpringboardItem item = items.get(position);

        // Save item in the view's holder.
        view.setTag(R.id.wp_key_tag_button, item);

        // Logo
        holder.imageView.setImageDrawable(item.getIcon(activity));

        // Badge
        setBadgeText(holder, item.getBadgeNum());

        // Click Listener
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get this item's intent
                Intent intent = item.getIntent(activity);
                // An intent takes precedence; an item with no intent launches only if it is an FDI
                // CustomFeature, and any other item ignores the tap.
                if (intent != null) {
                    launchItem(item, intent);
                } else if (item instanceof CustomFeature && ((CustomFeature)item).getType() == CustomFeature.FeatureType.FDI) {
                    // An FDI feature is launched even without an intent.
                    final CustomFeature feat = (CustomFeature)item;
                    feat.launch(activity, null, null);
                }
            }
        });

        // Text label
        holder.labelView.setText(item.getTitle());

        // Content description (for accessibility)
        view.setContentDescription(item.getTitle());


        // Animation
        //Icon boop
        Animation boop = AnimationUtils.loadAnimation(activity, R.anim.wp_boop);
        // Each cell's animation starts 50 ms after the previous one; for example, position 3 gets
        // a 150 ms offset, so the icons pop in one after another.
        long delay = position * 50;
        boop.setStartOffset(delay);
        // A tension of 4 pushes the icon past the animation's end value before it settles back.
        boop.setInterpolator(new OvershootInterpolator(4f));
        holder.imageView.setAnimation(boop);

        //Label appear
        Animation appear = AnimationUtils.loadAnimation(activity, R.anim.wp_appear);
        // The label's duration comes from a resource, while its offset matches the icon's so the
        // icon and label appear together.
        int duration = activity.getResources().getInteger(R.integer.wp_main_animationduration);
        appear.setDuration(duration);
        appear.setStartOffset(delay);
        holder.labelView.setAnimation(appear);

        return view;
    }

    /**
     * Set the text of the badge view in this holder based on this count.
     * @param holder The holder whose view you want to modify.
     * @param count The badge count.
     */
    private static void setBadgeText(ViewHolder holder, int count) {
        // Counts above zero show the number in the formatter locale (12 shows "12"), -1 shows the
        // attention string, and 0 or any other negative hides the badge.
        if (count > 0 ) {
            holder.badgeView.setText(String.format(LocaleUtil.getFormatterLocale(), "%d", count));
            holder.badgeView.setVisibility(View.VISIBLE);
        } else if (count == -1) {
            // "Attention" badge.
            holder.badgeView.setText(R.string.wp_general_bang);
            holder.badgeView.setVisibility(View.VISIBLE);
        } else {
            // Hide the badge.
            holder.badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the launch path by item type; the fallback path passes the fixed arguments exactly as
     * shown.
     */
    private void launchItem(ISpringboardItem item, Intent intent) {
        if (item instanceof CustomFeature) {
            ((CustomFeature) item).launchIntent(activity, intent);
        } else if (item instanceof SpringboardLinkItem) {
            activity.startActivity(intent);
        } else {
            CurrencyFormatter.launchFeatureIntent(activity, intent, item.getTitle(), false, 423,
                    CustomFeature.FeatureType.UNKNOWN);
        }
    }

    static ISpringboardItem getItemForView(View v) {
        // Returns null for a view that getView never tagged; any other object stored under this
        // tag fails the cast.
        return (ISpringboardItem) v.getTag(R.id.wp_key_tag_button);
    }

    static void updateBadgeForView(View v, Map<String, Integer> featureBadges) {
        // Relies on getView having stored both the holder and the item on this view.
        ViewHolder holder = (ViewHolder) v.getTag(R.id.wp_key_tag_viewholder);
        ISpringboardItem item = getItemForView(v);

        // Only FeatureItems are recomputed; other items keep their badge as it is.
        if (item instanceof FeatureItem) {
            FeatureItem featureItem = (FeatureItem) item;
            int badgeNumber = featureItem.getFeature().makeBadgeNum(featureBadges);
            // The count is also stored on the item, so the next getView for this item shows the
            // same badge.
            featureItem.setBadgeNum(badgeNumber);
            setBadgeText(holder, badgeNumber);
        }
    }
}
