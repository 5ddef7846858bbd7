/*
 * Shows a dialog listing an education book's contents as one flat RecyclerView list: a title row,
 * then a chapter row for each topic followed by a page row for each of that topic's child
 * elements. The host, either the parent fragment or the context implementing TableOfContentsHost,
 * supplies the root state and the book. onCreateView applies the theme, sets up the list and looks
 * up the host, and onViewCreated then builds the rows and hands them to ItemAdapter. Each Item
 * subclass reports a view type (1 title, 2 chapter, 3 page) and binds its own holder, while
 * Item.createViewHolder maps that type back to the matching holder. A tap on a page row goes
 * through a weakly held PageSelectListener to the host's onPageSelected with the page's element
 * key.
 */
package com.brivitra.patientengagement.education.book;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.enums.ElementLevel;
import com.brivitra.patientengagement.education.enums.ReadStatus;
import com.brivitra.patientengagement.education.models.EducationChapter;
import com.brivitra.patientengagement.education.models.EducationElement;
import com.brivitra.patientengagement.education.models.ElementState;
import com.brivitra.patientengagement.education.views.CaterpillarView;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Fragment} subclass that represents the table of contents.
 */
public class TableOfContentsFragment extends DialogFragment {

    /**
     * Argument keys are namespaced with this prefix, giving keys such as
     * ".education.book.TableOfContentsFragment._patientContext".
     */
    private static final String FRAGMENT_NAME = ".education.book.TableOfContentsFragment";
    private static final String KEY_PREFIX = FRAGMENT_NAME + ".";

    /**
     * Internal callback that page rows hold only weakly; the fragment's pageListener field keeps
     * the instance alive and forwards to the host.
     */
    private interface PageSelectListener {
        void onPageSelected(String key);
    }

    /**
     * Both fields are restored from the arguments in onCreate; without arguments they stay null
     * and false.
     */
    private PatientContext patientContext;
    /**
     * When false, chapter rows hide their percent label and progress bar, and page rows hide their
     * status icon.
     */
    private boolean showCompletion;

    // Helpers
    private TableOfContentsHost listener;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    /**
     * Stays null when there is no patient context, organization or theme, and every holder then
     * falls back to default colors.
     */
    private IPETheme theme;

    /**
     * The values go into the arguments bundle rather than into fields, so they are restored when
     * the system recreates the fragment.
     */
    public static TableOfContentsFragment newInstance(PatientContext patientContext, boolean showCompletionStatus) {
        TableOfContentsFragment fragment = new TableOfContentsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_PREFIX + "_patientContext", patientContext);
        bundle.putBoolean(KEY_PREFIX + "_showCompletion", showCompletionStatus);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The dialog style must be set before the dialog is created, which is why it happens here;
        // theme 0 keeps the default dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle arguments = getArguments();
        // Arguments are null only when the fragment was built without newInstance.
        if (arguments != null) {
            patientContext = arguments.getParcelable(KEY_PREFIX + "_patientContext");
            showCompletion = arguments.getBoolean(KEY_PREFIX + "_showCompletion");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflate main view
        View view = layoutInflater.inflate(R.layout.wp_education_table_of_contents_fragment, viewGroup, false);
        // Theme lookup tolerates a missing context or organization, leaving theme null.
        IPEOrganization org = (patientContext != null ? patientContext.getOrganization() : null);
        if (org != null) {
            theme = org.getTheme();
        }
        if (theme != null) {
            view.setBackgroundColor(theme.getBackgroundColor());
        }

        // Set up recyclerview
        recyclerView = view.findViewById(R.id.toc_recycler_view);
        // The host is looked up here rather than in onViewCreated, because loadItems runs there
        // and reads listener immediately.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Other initialization
        listener = findListener();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // Runs after onCreateView, so recyclerView, theme and listener are already set when the
        // rows are built.
        loadItems();
    }

    @Nullable
    private TableOfContentsHost findListener() {
        // A parent fragment that implements the host interface takes priority over the activity
        // context.
        Fragment parent = getParentFragment();
        if (parent instanceof TableOfContentsHost) return (TableOfContentsHost) parent;
        Context context = getContext();
        if (context instanceof TableOfContentsHost) return (TableOfContentsHost) context;
        return null;
    }

    /**
     * Builds the full row list from the host's data; it can be called again to refresh, and later
     * calls reuse the existing adapter through setItems.
     */
    void loadItems() {
        ArrayList<Item> items = new ArrayList<>();
        ElementState root = null;
        List<EducationElement> topicElements = null;
        if (listener != null) {
            root = listener.getRoot();
            // getBook() is used without a null check, so a host that has a root must also return a
            // book.
            topicElements = listener.getBook().getOtherTopicElements(getContext());
        }
        // If there is no host, root or topic list, an empty list is still passed on, so the list
        // ends up showing no rows.
        if (root != null && topicElements != null) {
            // Add title item
            items.add(new TitleItem(root));

            // Add chapter and page items
            for (EducationElement topic : topicElements) {
                // Only add a chapter item if there are multiple topics or if the only topic isn't a title
                if (topicElements.size() > 1 || topicElements.get(0).getElementType() != ElementLevel.Title) {
                    // The test always looks at the first topic; with a single topic of type Title,
                    // no chapter row is added and its pages sit directly under the title row.
                    items.add(new ChapterItem(topic, showCompletion));
                }

                List<EducationElement> points = topic.getChildElements();
                if (points != null && points.size() > 0) {
                    for (int i = 0; i < points.size(); i++) {
                        EducationElement point = points.get(i);
                        // For a topic with three pages, only i = 2 is last, so only that row hides
                        // its bottom separator.
                        boolean isLast = (i == points.size() - 1);
                        items.add(new PageItem(point, isLast, showCompletion, pageListener));
                    }
                }
            }

            // Update adapter
            updateAdapter(items);
        } else {
            updateAdapter(items);
        }
    }

    /**
     * A field rather than a local, so the weak references held by page rows stay valid as long as
     * the fragment exists; it reads listener at tap time.
     */
    private PageSelectListener pageListener = new PageSelectListener() {
        @Override
        public void onPageSelected(String key) {
            if (listener != null) {
                listener.onPageSelected(key);
            }
        }
    };

    /**
     * The first call creates the adapter with the theme current at that moment; later calls keep
     * that theme and only swap the items.
     */
    private void updateAdapter(ArrayList<Item> items) {
        if (adapter == null) {
            adapter = new ItemAdapter(items, theme);
            attachAdapter();
        } else {
            adapter.setItems(items);
            attachAdapter();
        }
    }

    /**
     * Attaches once per view, and only after both the view and the adapter exist.
     */
    private void attachAdapter() {
        // Setting the same adapter again would reset the list, so this is skipped; a recreated
        // view has a new RecyclerView with no adapter and gets it reattached.
        if (recyclerView != null
                && adapter != null
                && recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }
    }

    private static abstract class Item {
        abstract int getViewType();
        abstract void bindViewHolder(RecyclerView.ViewHolder viewHolder);

        /**
         * Any type other than 1 or 2 falls through to a page holder.
         */
        static RecyclerView.ViewHolder createViewHolder(int viewType, ViewGroup viewGroup, IPETheme theme) {
            switch (viewType) {
                case 1:
                    return TitleItem.createViewHolder(viewGroup, theme);
                case 2:
                    return ChapterItem.createViewHolder(viewGroup, theme);
                case 3:
                default:
                    return PageItem.createViewHolder(viewGroup, theme);
            }
        }
    }

    private static class TitleItem extends Item {
        private final ElementState element;

        private static class TitleViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleLabel;

            TitleViewHolder(@NonNull View itemView, IPETheme theme) {
                super(itemView);
                titleLabel = itemView.findViewById(R.id.title_label);
                if (theme != null) {
                    titleLabel.setTextColor(theme.getTitleTextColor());
                }
            }

            void bind(ElementState element) {
                this.titleLabel.setText(element.getDisplayName());
            }
        }

        TitleItem(ElementState element) {
            super();
            this.element = element;
        }

        static RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup, IPETheme theme) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View root = inflater.inflate(R.layout.wp_education_table_of_contents_title_cell, viewGroup, false);
            return new TitleViewHolder(root, theme);
        }

        @Override
        void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof TitleViewHolder) {
                ((TitleViewHolder)viewHolder).bind(element);
            }
        }

        @Override
        int getViewType() {
            return 1;
        }
    }

    private static class ChapterItem extends Item {
        private final EducationElement element;
        private final boolean showCompletion;

        private static class ChapterViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleLabel;
            private final TextView percentLabel;
            private final CaterpillarView progressView;

            /**
             * Uses the default locale at holder creation; in an English locale, a completion
             * fraction of 0.25 formats as "25%".
             */
            private NumberFormat percentFormat = NumberFormat.getPercentInstance();

            ChapterViewHolder(@NonNull View itemView, IPETheme theme) {
                super(itemView);

                titleLabel = itemView.findViewById(R.id.title_label);
                percentLabel = itemView.findViewById(R.id.percent_completion_label);
                progressView = itemView.findViewById(R.id.progress_view);

                if (theme != null) {
                    itemView.setBackgroundColor(theme.getBackgroundColor());
                    titleLabel.setTextColor(theme.getTitleTextColor());
                    progressView.setPositiveColor(theme.getPositiveColor());
                    progressView.setNegativeColor(theme.getNegativeColor());
                }

                // The unread color is always set from resources, whether or not a theme exists,
                // and covers DEFAULT segments of the progress bar.
                progressView.setDefaultColor(itemView.getResources().getColor(R.color.wp_Education_Unread));
            }

            void bind(final EducationElement element, boolean showCompletion) {
                titleLabel.setText(element.getDisplayName());

                // Visibility is set both ways because holders are recycled; when hidden, text and
                // data left from an earlier binding stay in place but are not shown.
                int completionVisibility = (showCompletion ? View.VISIBLE : View.GONE);
                percentLabel.setVisibility(completionVisibility);
                progressView.setVisibility(completionVisibility);
                if (showCompletion) {
                    String percentString = percentFormat.format(element.getCompletionFraction());
                    percentLabel.setText(percentString);
                    // Screen readers get a full sentence built around the same percent string
                    // instead of just the number.
                    percentLabel.setContentDescription(percentLabel.getContext().getString(R.string.wp_education_percentage_understood_voiceOver_text, percentString));
                    progressView.setDataProvider(new ProgressDataProvider(element));
                }
            }

            /**
             * Feeds the progress bar one segment per child of the chapter: Question is negative,
             * Done is positive, and any other status or null is default.
             */
            private static class ProgressDataProvider implements CaterpillarView.DataProvider {
                private final List<EducationElement> elements;

                ProgressDataProvider(EducationElement element) {
                    // The child list is taken when the holder is bound, so getCount and
                    // getCategory reflect the chapter's children at that time.
                    elements = element.getChildElements();
                }

                @Override
                public CaterpillarView.Category getCategory(int i) {
                    EducationElement e = elements.get(i);
                    ReadStatus status = e.getReadState();
                    if (status == null) {
                        return CaterpillarView.Category.DEFAULT;
                    }

                    switch (status) {
                        case Question:
                            return CaterpillarView.Category.NEGATIVE;
                        case Done:
                            return CaterpillarView.Category.POSITIVE;
                        case Read:
                        case Unread:
                        case Hidden:
                        default:
                            return CaterpillarView.Category.DEFAULT;
                    }
                }

                @Override
                public int getCount() {
                    return elements.size();
                }
            }
        }

        ChapterItem(EducationElement element, boolean showCompletion) {
            super();
            this.element = element;
            this.showCompletion = showCompletion;
        }

        static RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup, IPETheme theme) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View root = inflater.inflate(R.layout.wp_education_table_of_contents_chapter_cell, viewGroup, false);
            return new ChapterViewHolder(root, theme);
        }

        @Override
        void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ChapterViewHolder) {
                ((ChapterViewHolder)viewHolder).bind(element, showCompletion);
            }
        }

        @Override
        int getViewType() {
            return 2;
        }
    }

    private static class PageItem extends Item {
        private final EducationElement element;
        private final boolean isLast;
        private final boolean showCompletion;
        private final WeakReference<PageSelectListener> listener;

        private static class PageViewHolder extends RecyclerView.ViewHolder {
            /**
             * Colors are fixed once per holder from the theme given at creation.
             */
            private final int doneColor;
            private final int questionColor;

            private final View itemView;
            private final TextView titleLabel;
            private final ImageView statusIcon;
            private final View separatorView;

            PageViewHolder(@NonNull View itemView, IPETheme theme) {
                super(itemView);

                if (theme != null) {
                    doneColor = theme.getPositiveColor();
                    questionColor = theme.getNegativeColor();
                } else {
                    // Without a theme, Done icons are tinted green and Question icons magenta.
                    doneColor = Color.GREEN;
                    questionColor = Color.MAGENTA;
                }

                this.itemView = itemView;
                titleLabel = itemView.findViewById(R.id.title_label);
                statusIcon = itemView.findViewById(R.id.status_icon_image);
                separatorView = itemView.findViewById(R.id.separator_view);
            }

            void bind(EducationElement element, boolean isLast, boolean showCompletion, final WeakReference<PageSelectListener> listener) {

                final String pageId = element.getElementKey();
                titleLabel.setText(element.getDisplayName());
                // A new click listener is attached on each bind and captures this element's key,
                // so a recycled row always reports the page it currently shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PageSelectListener l = listener.get();
                        if (l != null) {
                            l.onPageSelected(pageId);
                        }
                    }
                });
                separatorView.setVisibility(isLast ? View.GONE : View.VISIBLE);
                statusIcon.setVisibility(showCompletion ? View.VISIBLE : View.GONE);
                if (showCompletion) {
                    ReadStatus status = element.getReadState();
                    // A missing status is treated as Unread and gets the empty ring icon.
                    if(status == null) {
                        status = ReadStatus.Unread;
                    }
                    switch (status) {
                        case Question:
                            statusIcon.setColorFilter(questionColor);
                            statusIcon.setImageResource(R.drawable.ic_question);
                            statusIcon.setContentDescription(statusIcon.getContext().getString(R.string.wp_education_your_response_I_have_questions_voiceOver_text));
                            break;
                        case Done:
                            statusIcon.setColorFilter(doneColor);
                            statusIcon.setImageResource(R.drawable.ic_done);
                            statusIcon.setContentDescription(statusIcon.getContext().getString(R.string.wp_education_your_response_I_understand_voiceOver_text));
                            break;
                        case Read:
                        case Unread:
                        case Hidden:
                        default:
                            // Clears any tint left from an earlier Done or Question binding of
                            // this recycled holder.
                            statusIcon.setColorFilter(null);
                            statusIcon.setImageResource(R.drawable.ic_ring);
                            statusIcon.setContentDescription(statusIcon.getContext().getString(R.string.wp_education_your_response_no_response_voiceOver_text));
                            break;
                    }
                }
            }
        }

        PageItem(EducationElement element, boolean isLast, boolean showCompletion, PageSelectListener listener) {
            super();
            this.element = element;
            this.isLast = isLast;
            this.showCompletion = showCompletion;
            // Only a weak reference is kept; a tap does nothing once the referenced callback has
            // been collected.
            this.listener = new WeakReference<>(listener);
        }

        static RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup, IPETheme theme) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View root = inflater.inflate(R.layout.wp_education_table_of_contents_page_cell, viewGroup, false);
            return new PageViewHolder(root, theme);
        }

        @Override
        void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof PageViewHolder) {
                ((PageViewHolder)viewHolder).bind(element, isLast, showCompletion, listener);
            }
        }

        @Override
        int getViewType() {
            return 3;
        }
    }

    private static class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Item> items;
        private IPETheme theme;

        ItemAdapter(List<Item> items, IPETheme theme) {
            this.items = items;
            this.theme = theme;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return Item.createViewHolder(viewType, viewGroup, theme);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
            // A null entry is skipped, leaving the holder with whatever it showed before.
            Item item = items.get(index);
            if (item != null) {
                item.bindViewHolder(viewHolder);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int index) {
            Item item = items.get(index);
            return item.getViewType();
        }

        /**
         * The list reference is replaced, not copied, and every row is redrawn because no per-row
         * change events are sent.
         */
        void setItems(ArrayList<Item> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * Defines the contract that any host of a {@link TableOfContentsFragment} must implement.
     */
    public interface TableOfContentsHost {
        /**
         * Receives the element key of the tapped page.
         */
        void onPageSelected(String key);

        ElementState getRoot();

        EducationChapter getBook();
    }
}
