/*
 * Builds display text and the list of sections for a test result's detail view. Two helpers style
 * a component's name, unit and value with text appearances, and swap the name and unit order on
 * right-to-left layouts. buildDetailSections creates each candidate section from the detail, keeps
 * only those whose hasContent is true, and counts the content sections so that the count can be
 * passed to EmptyInfoRow. buildComponentText picks one of sixteen accessibility strings based on
 * whether a unit, range, abnormal flag and comments are present, and buildSpecimensText joins one
 * localized line per specimen.
 */
package epic.mychart.android.library.testresults;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import androidx.annotation.StyleRes;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.detailrows.AddendaSection;
import epic.mychart.android.library.testresults.detailrows.CommentSection;
import epic.mychart.android.library.testresults.detailrows.ComponentsSection;
import epic.mychart.android.library.testresults.detailrows.DetailSection;
import epic.mychart.android.library.testresults.detailrows.EmptyInfoRow;
import epic.mychart.android.library.testresults.detailrows.HtmlComponentRow;
import epic.mychart.android.library.testresults.detailrows.ImpressionHtmlRow;
import epic.mychart.android.library.testresults.detailrows.ImpressionRow;
import epic.mychart.android.library.testresults.detailrows.MoreDataRow;
import epic.mychart.android.library.testresults.detailrows.NarrativeRow;
import epic.mychart.android.library.testresults.detailrows.NoteRow;
import epic.mychart.android.library.testresults.detailrows.ScanImagesRow;
import epic.mychart.android.library.testresults.detailrows.StatusRow;
import epic.mychart.android.library.testresults.detailrows.TestHeaderRow;
import epic.mychart.android.library.testresults.detailrows.TestResultActionSection;
import epic.mychart.android.library.testresults.detailrows.TranscriptionRow;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers, so no state is kept between calls.
 */
public final class TestResultsFormatter {

    /**
     * Returns the component's name and unit as one styled sequence through
     * TextHelper.buildStyledText. The name uses the body style, or the abnormal body style when
     * the component is abnormal, and the unit uses the secondary subhead style.
     */
    public static CharSequence buildNameUnitsText(Context context, TestComponent component) {
        String leadingText;
        String trailingText;

        @StyleRes
        int leadingAppearance = R.style.WP_Text_Body;
        if (component.isAbnormal()) {
            leadingAppearance = R.style.WP_Text_Body_Abnormal;
        }
        @StyleRes
        int trailingAppearance = R.style.WP_Text_Subhead_Secondary;
        // A boolean resource decides the order. On a left-to-right layout the name leads and the
        // unit trails.
        if (!context.getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            leadingText = component.getName();
            trailingText = component.getUnit();
        } else {
            // Right-to-left: the unit comes first, and the styles swap with it.
            leadingText = component.getUnit();
            trailingText = component.getName();
            // The trailing text is now the name, so it takes the name style chosen above, abnormal
            // or not, and the leading unit takes the secondary style; each text keeps its own
            // style whichever side it is on.
            trailingAppearance = leadingAppearance;
            leadingAppearance = R.style.WP_Text_Subhead_Secondary;
        }
        return TextHelper.buildStyledText(context, leadingText, leadingAppearance, trailingText, trailingAppearance);
    }

    /**
     * Wraps the value in one TextAppearanceSpan that covers its whole length, with abnormal values
     * getting the abnormal value style. Returns null when the value is null or empty, so callers
     * must handle a null result.
     */
    public static CharSequence buildValueSpan(Context context, TestComponent component) {
        @StyleRes int valueAppearance = R.style.WP_Text_TestResultValue;
        if (component.isAbnormal()) {
            valueAppearance = R.style.WP_Text_TestResultValueAbnormal;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (StringUtils.isNullOrEmpty(component.getValue())) {
            return null;
        }
        builder.append(component.getValue());
        // SPAN_EXCLUSIVE_EXCLUSIVE means that text appended later at either end does not take on
        // this style.
        builder.setSpan(new TextAppearanceSpan(context, valueAppearance), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Returns an empty list for a null detail. Otherwise the returned list keeps the fixed order
     * in which sections are added below, and a section appears only if its hasContent is true.
     */
    public static List<DetailSection> buildDetailSections(final TestResultDetail detail, SectionHeaderListener listener, IComponentHost host, FragmentActivity activity, String accessLogAction, PatientContext patientContext) {
        List<DetailSection> sections = new ArrayList<>();
        if (detail == null) {
            return sections;
        }

        // Build up the different sections for the detail view.
        addIfVisible(new TestHeaderRow(detail, listener, host, activity, accessLogAction, patientContext), sections);

        // Counts only the content sections. The header, empty-info, status and action rows are
        // added without being counted, so EmptyInfoRow receives the number of content sections
        // that were kept; for example, it gets 0 when only the header and status rows have
        // content.
        int visibleRowCount = 0;
        visibleRowCount += addIfVisible(new MoreDataRow(detail, listener), sections);
        visibleRowCount += addIfVisible(new CommentSection(detail, listener), sections);
        visibleRowCount += addIfVisible(new NoteRow(detail, listener), sections);
        visibleRowCount += addIfVisible(new AddendaSection(detail, listener), sections);
        visibleRowCount += addIfVisible(new TranscriptionRow(detail, listener), sections);
        visibleRowCount += addIfVisible(new ImpressionHtmlRow(detail, listener), sections);
        visibleRowCount += addIfVisible(new NarrativeRow(detail, listener), sections);
        visibleRowCount += addIfVisible(new ImpressionRow(detail, listener), sections);
        visibleRowCount += addIfVisible(new ScanImagesRow(detail, listener), sections);

        // Split the components list in to two groups - the ones with HTML values, and those without.
        ArrayList<TestComponent> htmlComponents = new ArrayList<>();
        ArrayList<TestComponent> regularComponents = new ArrayList<>();
        // Components with a non-empty HTML value are set aside for their own sections, and the
        // rest share one ComponentsSection. Order within each group follows the detail's component
        // list.
        for (TestComponent component : detail.getComponents().getObjects()) {
            if (!StringUtils.isNullOrEmpty(component.getHtmlValue())) {
                htmlComponents.add(component);
            } else {
                regularComponents.add(component);
            }
        }

        // Show the standard components.
        visibleRowCount += addIfVisible(new ComponentsSection(regularComponents, listener), sections);

        // Each component with an HTML value gets its own section.
        for (TestComponent component : htmlComponents) {
            // Each HTML component that has content adds one to the count, the same as any other
            // content section.
            visibleRowCount += addIfVisible(new HtmlComponentRow(component, listener), sections);
        }

        // EmptyInfoRow is built only after every content section is added, so the count it
        // receives is final.
        addIfVisible(new EmptyInfoRow(visibleRowCount), sections);
        addIfVisible(new StatusRow(detail), sections);
        addIfVisible(new TestResultActionSection(detail, listener), sections);

        return sections;
    }

    /**
     * Returns a 1 if the section was added, or 0 otherwise. This makes it easier to add and keep track at the same time.
     */
    private static int addIfVisible(DetailSection section, List<DetailSection> allSections) {
        // Sections that report no content never enter the returned list.
        if (section.hasContent()) {
            allSections.add(section);
            return 1;
        }

        return 0;
    }

    /**
     * Creates the accessibility string to announce all the useful information for a component.
     * @param component The component to represent.
     */
    public static String buildComponentText(Context context, TestComponent component) {
        String componentText = "";

        boolean shouldShowAbnormalInfo = component.isAbnormal();
        // A null or empty localized range selects the branches that leave out the range argument.
        String rangeTextLocalized = component.getLocalizedRange(context);

        // The choice tests unit, then range, then the abnormal flag, then comments, each as yes or
        // no, which gives 16 format strings. For example, a component with a unit, no range, no
        // abnormal flag and with comments uses the value_unit_comments string, filled with name,
        // value, unit and comments.
        if (!TextHelper.isNullOrEmpty(component.getUnit())) {
            if (!TextHelper.isNullOrEmpty(rangeTextLocalized)) {
                if (shouldShowAbnormalInfo) {
                    if (!TextHelper.isNullOrEmpty(component.getComponentComments())) {
                        componentText = context.getString(R.string.wp_testdetail_acc_component_value_unit_range_abnormal_comments, component.getName(), component.getValue(), component.getUnit(), rangeTextLocalized, component.getComponentComments());
                    } else {
                        componentText = context.getString(R.string.wp_testdetail_acc_component_value_unit_range_abnormal, component.getName(), component.getValue(), component.getUnit(), rangeTextLocalized);
                    }
                } else {
                    if (!TextHelper.isNullOrEmpty(component.getComponentComments())) {
                        componentText = context.getString(R.string.wp_testdetail_acc_component_value_unit_range_comments, component.getName(), component.getValue(), component.getUnit(), rangeTextLocalized, component.getComponentComments());
                    } else {
                        componentText = context.getString(R.string.wp_testdetail_acc_component_value_unit_range, component.getName(), component.getValue(), component.getUnit(), rangeTextLocalized);
                    }
                }
            } else {
                if (shouldShowAbnormalInfo) {
                    if (!TextHelper.isNullOrEmpty(component.getComponentComments())) {
                        componentText = context.getString(R.string.wp_testdetail_acc_component_value_unit_abnormal_comments, component.getName(), component.getValue(), component.getUnit(), component.getComponentComments());
                    } else {
                        componentText = context.getString(R.string.wp_testdetail_acc_component_value_unit_abnormal, component.getName(), component.getValue(), component.getUnit());
                    }
                } else {
                    if (!TextHelper.isNullOrEmpty(component.getComponentComments())) {
                        componentText = context.getString(R.string.wp_testdetail_acc_component_value_unit_comments, component.getName(), component.getValue(), component.getUnit(), component.getComponentComments());
                    } else {
                        componentText = context.getString(R.string.wp_testdetail_acc_component_value_unit, component.getName(), component.getValue(), component.getUnit());
                    }
                }
            }
        } else {
            if (!TextHelper.isNullOrEmpty(rangeTextLocalized)) {
                if (shouldShowAbnormalInfo) {
                    if (!TextHelper.isNullOrEmpty(component.getComponentComments())) {
                        componentText = context.getString(R.string.wp_testdetail_acc_component_value_range_abnormal_comments, component.getName(), component.getValue(), rangeTextLocalized, component.getComponentComments());
                    } else {
                        componentText = context.getString(R.string.wp_testdetail_acc_component_value_range_abnormal, component.getName(), component.getValue(), rangeTextLocalized);
                    }
                } else {
                    if (!TextHelper.isNullOrEmpty(component.getComponentComments())) {
                        componentText = context.getString(R.string.wp_testdetail_acc_component_value_range_comments, component.getName(), component.getValue(), rangeTextLocalized, component.getComponentComments());
                    } else {
                        componentText = context.getString(R.string.wp_testdetail_acc_component_value_range, component.getName(), component.getValue(), rangeTextLocalized);
                    }
                }
            } else {
                if (shouldShowAbnormalInfo) {
                    if (!TextHelper.isNullOrEmpty(component.getComponentComments())) {
                        componentText = context.getString(R.string.wp_testdetail_acc_component_value_abnormal_comments, component.getName(), component.getValue(), component.getComponentComments());
                    } else {
                        componentText = context.getString(R.string.wp_testdetail_acc_component_value_abnormal, component.getName(), component.getValue());
                    }
                } else {
                    if (!TextHelper.isNullOrEmpty(component.getComponentComments())) {
                        componentText = context.getString(R.string.wp_testdetail_acc_component_value_comments, component.getName(), component.getValue(), component.getComponentComments());
                    } else {
                        componentText = context.getString(R.string.wp_testdetail_acc_component_value, component.getName(), component.getValue());
                    }
                }
            }
        }

        return componentText;
    }

    /**
     * Returns a formatted string containing all of the information about the list of specimens retrieved.
     * @param detail The test result detail object to get the specimen info from.
     * @return A localized string with one line per specimen, or null if there is no specimen list.
     */
    public static String buildSpecimensText(Context context, TestResultDetail detail) {
        ArrayList<String> specimenTexts = new ArrayList<>();
        // A null detail or a null specimen list returns null. A list whose specimens all lack a
        // date, source and type returns an empty string from the join.
        if (detail != null && detail.getSpecimens() != null) {
            for (TestSpecimen specimen : detail.getSpecimens().getObjects()) {
                String specimenText = buildSpecimenText(context, specimen);
                if (!TextHelper.isNullOrEmpty(specimenText)) {
                    specimenTexts.add(specimenText);
                }
            }
            // Puts one specimen on each line. For example, specimens giving texts A and B produce
            // "A\nB", and skipped specimens leave no blank line.
            return TextUtils.join("\n", specimenTexts);
        } else {
            return null;
        }
    }

    /**
     * Returns a formatted string for a single specimen.
     * @param specimen The test specimen object to get the information from.
     * @return A localized string with the specimen's collection date, source and type, or a subset if any of them is missing.
     */
    private static String buildSpecimenText(Context context, TestSpecimen specimen) {
        // Collection date, source, and type are all optional. If all are missing, return null.
        String formattedDate = "";
        // The date is formatted only when a collection instant exists, and an empty formatted
        // result counts as a missing date.
        if (specimen.getCollectionInstant() != null) {
            formattedDate = DateUtil.formatDate(context, specimen.getCollectionInstant());
        }
        boolean hasDate = !StringUtils.isNullOrEmpty(formattedDate);
        boolean hasSource = !StringUtils.isNullOrEmpty(specimen.getSource());
        boolean hasType = !StringUtils.isNullOrEmpty(specimen.getType());

        String specimenText = null;
        // Cases are checked from three fields down to one, so the most complete string wins. For
        // example, a date and a type with no source reach the date_type string, and a specimen
        // with none of the three returns null and is skipped by the caller.
        if (hasDate && hasSource && hasType) {
            specimenText = context.getString(R.string.wp_test_results_collection_date_source_type, formattedDate, specimen.getSource(), specimen.getType());
        } else if (hasDate && hasSource) {
            specimenText = context.getString(R.string.wp_test_results_collection_date_source, formattedDate, specimen.getSource());
        } else if (hasDate && hasType) {
            specimenText = context.getString(R.string.wp_test_results_collection_date_type, formattedDate, specimen.getType());
        } else if (hasSource && hasType) {
            specimenText = context.getString(R.string.wp_test_results_collection_source_type, specimen.getSource(), specimen.getType());
        } else if (hasDate) {
            specimenText = context.getString(R.string.wp_test_results_collection_date, formattedDate);
        } else if (hasSource) {
            specimenText = context.getString(R.string.wp_test_results_collection_source, specimen.getSource());
        } else if (hasType) {
            specimenText = context.getString(R.string.wp_test_results_collection_type, specimen.getType());
        }

        return specimenText;
    }
}
