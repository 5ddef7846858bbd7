/*
 * Shows up to three actions for a feed item: a filled primary button, an outlined secondary button
 * and a tertiary link made of text and an optional tinted icon. bind looks up the child views on
 * its first call. It shows each slot only when its action exists and has a non-empty URI, and
 * hides the whole control when none is shown. Click listeners call handleAction, which reports the
 * action to the HomePageMenuHandler and then dispatches on the action type: posts are wrapped in a
 * PostAction, redirects and FDI go through link handling, and reloads are sent as a ReloadAction.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.HomePageMenuHandler;
import com.brivitra.patientengagement.homepage.ImageSourceFactory;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.menu.ActionRequest;

public class FeedActionButtonsControl extends LinearLayout {
    /**
     * Holds the primary and secondary buttons; bind and the pre-draw listeners switch its
     * orientation between horizontal and vertical.
     */
    private LinearLayout buttonContainer;
    /**
     * Replaced on every bind, and read when a click happens, so clicks go to the handler from the
     * latest bind.
     */
    private HomePageMenuHandler actionHandler;
    private ActionButton primaryButton;
    private ActionButton secondaryButton;
    private LinearLayout tertiaryButton;
    private TextView tertiaryText;
    private ImageLoaderImageView tertiaryIcon;
    private View divider;

    /**
     * Supplies the action for each slot; a null action or an action with an empty URI hides that
     * slot.
     */
    public interface ActionSource {
        Action getPrimaryAction();

        Action getSecondaryAction();

        Action getTertiaryAction();
    }

    /**
     * Request passed to handleMenuItem for the three post types. It carries the feed item, the URI
     * (as the deep link) and the post type. The id, title and image are null and the keywords are
     * empty.
     */
    public static class PostAction implements ActionRequest {
        private FeedItem item;
        private Action.ActionUriType type;
        private String uri;

        @Override
        public String getId() {
            return null;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public IImageDataSource getImageDataSource(Context context) {
            return null;
        }

        @Override
        public String getDeepLink() {
            return this.uri;
        }

        @Override
        public String[] getKeywords() {
            return new String[0];
        }

        public PostAction(FeedItem feedItem, String uri, Action.ActionUriType actionUriType) {
            this.item = feedItem;
            this.uri = uri;
            this.type = actionUriType;
        }

        public Action.ActionUriType getActionType() {
            return this.type;
        }

        public FeedItem getFeedItem() {
            return this.item;
        }
    }

    /**
     * Request for a reload action. Every getter returns null or an empty array, so only its class
     * marks it as a reload.
     */
    public static class ReloadAction implements ActionRequest {
        @Override
        public String[] getKeywords() {
            return new String[0];
        }

        @Override
        public IImageDataSource getImageDataSource(Context context) {
            return null;
        }

        @Override
        public String getId() {
            return null;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getDeepLink() {
            return null;
        }
    }

    /**
     * The constructors do not look up children; when the control is inflated from XML its children
     * are added after the constructor runs, so the lookup happens in bind.
     */
    public FeedActionButtonsControl(Context context) {
        super(context);
    }

    public FeedActionButtonsControl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FeedActionButtonsControl(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * The casts assume the layout's view types; a mismatched layout fails here with a
     * ClassCastException.
     */
    private void bindViews() {
        this.primaryButton = (ActionButton) findViewById(R.id.wp_feed_primary_button);
        this.primaryButton.setStyle(ActionButton.ButtonStyle.PRIMARY);
        this.secondaryButton = (ActionButton) findViewById(R.id.wp_feed_secondary_button);
        this.secondaryButton.setStyle(ActionButton.ButtonStyle.SECONDARY);
        this.buttonContainer = (LinearLayout) findViewById(R.id.wp_main_button_container);
        this.tertiaryButton = (LinearLayout) findViewById(R.id.wp_feed_tertiary_button);
        this.tertiaryText = (TextView) findViewById(R.id.wp_tertiary_text);
        this.tertiaryIcon = (ImageLoaderImageView) findViewById(R.id.wp_tertiary_icon);
        this.divider = findViewById(R.id.wp_divider);
    }

    /**
     * Needs a non-null actionSource and a layout that contains every looked-up id. title is passed
     * on only for link actions, and stackVertically sets the starting orientation of the button
     * container.
     */
    public void bind(final ActionSource actionSource, final String title, final IPEPerson person, HomePageMenuHandler homePageMenuHandler, final FeedItem feedItem, boolean stackVertically) {
        boolean hasAction;
        // A null primaryButton shows that bindViews has not run yet.
        if (this.primaryButton == null) {
            bindViews();
        }
        // The styles are re-applied on each bind so the button colors follow the organization
        // theme as it is at bind time.
        this.primaryButton.setStyle(ActionButton.ButtonStyle.PRIMARY);
        this.secondaryButton.setStyle(ActionButton.ButtonStyle.SECONDARY);
        this.actionHandler = homePageMenuHandler;
        // The action getters are called again here and in each listener. A click uses whatever the
        // source returns at click time, not the action seen at bind time.
        if (actionSource.getPrimaryAction() == null || StringUtils.isNullOrEmpty(actionSource.getPrimaryAction().getUri())) {
            this.primaryButton.setVisibility(View.GONE);
            this.primaryButton.setOnClickListener(null);
            hasAction = false;
        } else {
            // Shows the control at once; the final visibility is set again at the end from hasAction.
            setVisibility(View.VISIBLE);
            this.primaryButton.setVisibility(View.VISIBLE);
            this.primaryButton.setText(actionSource.getPrimaryAction().getDisplayText());
            this.primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FeedActionButtonsControl.this.handleAction(feedItem, actionSource.getPrimaryAction(), person, title);
                }
            });
            hasAction = true;
        }
        if (actionSource.getSecondaryAction() == null || StringUtils.isNullOrEmpty(actionSource.getSecondaryAction().getUri())) {
            this.secondaryButton.setVisibility(View.GONE);
            this.secondaryButton.setOnClickListener(null);
        } else {
            // hasAction becomes true if any of the three slots is shown. For example, when only
            // the tertiary action has a URI, both buttons are hidden but the control stays
            // visible.
            hasAction = true;
            this.secondaryButton.setVisibility(View.VISIBLE);
            this.secondaryButton.setText(actionSource.getSecondaryAction().getDisplayText());
            this.secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FeedActionButtonsControl.this.handleAction(feedItem, actionSource.getSecondaryAction(), person, title);
                }
            });
        }
        if (actionSource.getTertiaryAction() == null || StringUtils.isNullOrEmpty(actionSource.getTertiaryAction().getUri())) {
            this.divider.setVisibility(View.GONE);
            this.tertiaryButton.setVisibility(View.GONE);
            this.tertiaryButton.setOnClickListener(null);
        } else {
            this.divider.setVisibility(View.VISIBLE);
            this.tertiaryButton.setVisibility(View.VISIBLE);
            // Held in a final local so that the icon processor below can use the same color as the
            // text.
            final int linkColor = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.THEMED_LINK);
            this.tertiaryText.setText(actionSource.getTertiaryAction().getDisplayText());
            this.tertiaryText.setTextColor(linkColor);
            IImageDataSource iconSource = ImageSourceFactory.loadImageDataSource(getContext(), actionSource.getTertiaryAction().getIconKey());
            // A null icon source hides only the icon; the tertiary text and its click handling
            // remain.
            if (iconSource == null) {
                this.tertiaryIcon.setVisibility(View.GONE);
            } else {
                this.tertiaryIcon.setVisibility(View.VISIBLE);
                // The processor tints each loaded bitmap with the link color so the icon matches
                // the text.
                this.tertiaryIcon.loadImage(iconSource, null, null, null, new ImageLoaderImageView.IImageProcessor() {
                    @Override
                    public Drawable process(BitmapDrawable bitmapDrawable) {
                        UiUtil.setDrawableColor(bitmapDrawable, linkColor);
                        return bitmapDrawable;
                    }
                });
            }
            this.tertiaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FeedActionButtonsControl.this.handleAction(feedItem, actionSource.getTertiaryAction(), person, title);
                }
            });
            hasAction = true;
        }
        // Stack the buttons vertically if either label wraps onto more than one line.
        if (this.primaryButton.getVisibility() == View.VISIBLE && this.secondaryButton.getVisibility() == View.VISIBLE) {
            // Each listener removes itself before checking, so it runs on one pre-draw only, when
            // layout has given the button its line count. Returning true lets that draw go ahead.
            this.primaryButton.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    FeedActionButtonsControl.this.primaryButton.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (FeedActionButtonsControl.this.primaryButton.getLineCount() > 1) {
                        FeedActionButtonsControl.this.buttonContainer.setOrientation(LinearLayout.VERTICAL);
                    }
                    return true;
                }
            });
            this.secondaryButton.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    FeedActionButtonsControl.this.secondaryButton.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (FeedActionButtonsControl.this.secondaryButton.getLineCount() > 1) {
                        FeedActionButtonsControl.this.buttonContainer.setOrientation(LinearLayout.VERTICAL);
                    }
                    return true;
                }
            });
        }
        // This runs right away, before either pre-draw listener fires, so stackVertically sets the
        // starting orientation and the listeners can only change it to vertical. For example, with
        // stackVertically false and a primary label that wraps to two lines, the container is
        // horizontal here and turns vertical at the next pre-draw. Only a later bind sets it back
        // to horizontal.
        this.buttonContainer.setOrientation(stackVertically ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // Final visibility of the whole control, which overrides the early setVisibility in the
        // primary branch.
        setVisibility(hasAction ? View.VISIBLE : View.GONE);
    }

    public ActionButton getSecondaryButton() {
        return this.secondaryButton;
    }

    /**
     * Needs actionHandler, which bind sets. onFeedItemAction is called first for every type. Types
     * not listed in the switch get no further handling.
     */
    private void handleAction(FeedItem feedItem, Action action, IPEPerson person, String title) {
        this.actionHandler.onFeedItemAction(feedItem, action);
        switch (action.getType()) {
            case HARD_POST:
            case SOFT_POST:
            case INVISIBLE_POST:
                this.actionHandler.handleMenuItem(getContext(), person, new PostAction(feedItem, action.getUri(), action.getType()));
                return;
            case REDIRECT:
            case FDI:
                // The bound title goes with the URI, for redirect and FDI actions only.
                this.actionHandler.handleLink(getContext(), person, action.getUri(), title);
                return;
            case RELOAD:
                this.actionHandler.handleMenuItem(getContext(), person, new ReloadAction());
                return;
            default:
                return;
        }
    }
}
