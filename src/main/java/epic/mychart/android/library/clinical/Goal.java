/*
 * Holds one goal read from server XML and carried between Android components as a Parcel. parseXml
 * fills the fields from the goal's child tags and hands nested readings and title info to the
 * Reading and TitleInfo parsers and the notes list to XmlUtils. writeToParcel and the Parcel
 * constructor must agree on field order. getDisplayText builds the text shown for the goal from
 * the TitleInfo pattern and targets, and falls back to the plain title when it cannot. GoalType
 * and ComplianceType turn the server's integer codes into constants and default to GENERAL and
 * CUSTOM for codes they do not know.
 */
package epic.mychart.android.library.clinical;

import android.content.Context;
import android.os.Parcel;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents the data for a Goal item. It implements a Parcelable interface to allow
 * it to be passed around the Android system.
 */
public class Goal implements IParcelable {
    //region Fields
    private String goalId = "";
    /**
     * Defaults to GENERAL so that a goal whose XML lacks the goaltype tag, or leaves it blank,
     * still has a type whose getName can supply a label in getDisplayText.
     */
    private GoalType goalType = GoalType.GENERAL;
    /**
     * Readings and notes start as empty lists, not null, because parseXml clears and refills them
     * and the Parcel constructor reads into them in place.
     */
    private List<Reading> readings = new ArrayList<>();
    private String title = "";
    /**
     * Stays null unless a titleinfo tag is parsed or a non-null value comes from a parcel;
     * getDisplayText tests for null and then shows the plain title.
     */
    private TitleInfo titleInfo;
    /**
     * CUSTOM is also the value toComplianceType returns for an unknown code, so a missing tag and
     * an unrecognised code end in the same state.
     */
    private ComplianceType complianceType = ComplianceType.CUSTOM;
    private List<String> notes = new ArrayList<>();
    //endregion

    //region Basic Methods
    public Goal() {
        //Default Constructor
    }

    /**
     * Parcel Constructor.
     *
     * @param in Source Parcel Object
     */
    public Goal(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; changing the order on
        // either side shifts every later field.
        goalId = in.readString();
        goalType = GoalType.toGoalType(in.readInt());
        // readList appends to the list the field initializer already created empty, so no new list
        // is assigned here.
        in.readList(readings, Reading.class.getClassLoader());
        title = in.readString();
        // readParcelable gives back null when null was written, so a goal without title info keeps
        // titleInfo null after the round trip.
        titleInfo = in.readParcelable(TitleInfo.class.getClassLoader());
        complianceType = ComplianceType.toComplianceType(in.readInt());
        in.readStringList(notes);
    }
    //endregion

    //region Accessors
    public GoalType getGoalType() {
        return goalType;
    }

    public List<Reading> getReadings() {
        return readings;
    }

    public String getTitle() {
        return title;
    }

    public TitleInfo getTitleInfo() {
        return titleInfo;
    }

    public ComplianceType getComplianceType() {
        return complianceType;
    }

    //endregion

    //region Parcelable

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(goalId);
        // Enums travel as their server integer codes and are turned back with toGoalType and
        // toComplianceType when the parcel is read.
        dest.writeInt(goalType.getValue());
        dest.writeList(readings);
        dest.writeString(title);
        dest.writeParcelable(titleInfo, flags);
        dest.writeInt(complianceType.getValue());
        dest.writeStringList(notes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // Advances one event at a time until XmlUtils.shouldContinueReading reports the end tag
        // named by endTag. Only start tags are examined, and names are lower-cased, so the tag
        // match ignores case.
        for (int event = xpp.next(); XmlUtils.shouldContinueReading(xpp, event, endTag); event = xpp.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            switch (TextHelper.toLowerCase(XmlUtils.getLocalName(xpp))) {
                case "goalid":
                    goalId = xpp.nextText();
                    break;
                case "goaltype":
                    // Trimming and the empty check skip blank text, so the default type stays.
                    // Text that is not a number makes Integer.valueOf throw NumberFormatException,
                    // and this method does not catch it.
                    String typeString = xpp.nextText().trim();
                    if (!TextHelper.isNullOrEmpty(typeString)) {
                        goalType = GoalType.toGoalType(Integer.valueOf(typeString));
                    }
                    break;
                case "readings":
                    // Clearing first means a second readings tag replaces the earlier readings
                    // instead of adding to them.
                    readings.clear();
                    readings.addAll(XmlUtils.readTypedList(xpp, "Reading", "Readings", Reading.class).getObjects());
                    break;
                case "title":
                    title = xpp.nextText();
                    break;
                case "titleinfo":
                    // The nested parser consumes events up to its own TitleInfo end tag, so the
                    // outer loop carries on from the tag after it.
                    TitleInfo info = new TitleInfo();
                    info.parseXml(xpp, "TitleInfo");
                    titleInfo = info;
                    break;
                case "compliancetype":
                    String complianceString = xpp.nextText().trim();
                    if (!TextHelper.isNullOrEmpty(complianceString)) {
                        complianceType = ComplianceType.toComplianceType(Integer.valueOf(complianceString));
                    }
                    break;
                case "notes":
                    notes.clear();
                    // Passes the current event to readStringsUntil, which collects the note
                    // strings until the Notes end tag.
                    XmlUtils.readStringsUntil(xpp, event, notes, "Notes");
                    break;
            }
        }
    }

    public static final Creator<Goal> CREATOR = new Creator<Goal>() {
        @Override
        public Goal createFromParcel(Parcel in) {
            return new Goal(in);
        }

        @Override
        public Goal[] newArray(int size) {
            return new Goal[size];
        }
    };

    // endregion

    //region Methods
    public String getDisplayText(Context context) {
        // Without title info, the server-supplied title is shown as it is.
        if (getTitleInfo() == null) {
            return getTitle();
        }
        String goalName = getTitleInfo().getItem();
        // An empty item falls back to the localized type name; for example, a WEIGHT goal with an
        // empty item uses the weight-type string.
        if (TextHelper.isNullOrEmpty(goalName)) {
            goalName = getGoalType().getName(context);
        }

        // Get goal string
        switch (getTitleInfo().getPattern()) {
            case "gte":
                return TextHelper.getRtlAwareString(context, R.string.wp_goal_gte, goalName, getTitleInfo().getTarget1());
            case "gt":
                return TextHelper.getRtlAwareString(context, R.string.wp_goal_gt, goalName, getTitleInfo().getTarget1());
            case "lte":
                return TextHelper.getRtlAwareString(context, R.string.wp_goal_lte, goalName, getTitleInfo().getTarget2());
            case "lt":
                return TextHelper.getRtlAwareString(context, R.string.wp_goal_lt, goalName, getTitleInfo().getTarget2());
            case "eq":
                return TextHelper.getRtlAwareString(context, R.string.wp_goal_eq, goalName, getTitleInfo().getTarget1());
            case "gtelte":
                return TextHelper.getRtlAwareString(context, R.string.wp_goal_gtelte, goalName, getTitleInfo().getTarget1(), getTitleInfo().getTarget2());
            case "gtlte":
                return TextHelper.getRtlAwareString(context, R.string.wp_goal_gtlte, goalName, getTitleInfo().getTarget1(), getTitleInfo().getTarget2());
            case "gtelt":
                return TextHelper.getRtlAwareString(context, R.string.wp_goal_gtelt, goalName, getTitleInfo().getTarget1(), getTitleInfo().getTarget2());
            case "gtlt":
                return TextHelper.getRtlAwareString(context, R.string.wp_goal_gtlt, goalName, getTitleInfo().getTarget1(), getTitleInfo().getTarget2());
            case "neq":
                return TextHelper.getRtlAwareString(context, R.string.wp_goal_neq, goalName, getTitleInfo().getTarget1());
            default:
                return getTitle();
        }
    }
    //endregion

    //region Enums
    public enum GoalType {
        DIET(1) {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.wp_goal_diet);
            }
        },
        EXERCISE(2) {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.wp_goal_type_exercise);
            }
        },
        WEIGHT(3) {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.wp_goal_type_weight);
            }
        },
        BLOOD_PRESSURE(4) {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.wp_goal_type_bloodpressure);
            }
        },
        RESULT_COMPONENT(5) {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.wp_goal_type_resultcomponent);
            }
        },
        PATIENT_STATED(6) {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.wp_goal_type_patientstated);
            }
        },
        CONTINGENCY(7) {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.wp_goal_type_contingency);
            }
        },
        GENERAL(8) {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.wp_goal_type_general);
            }
        };

        /**
         * Integer code the server uses for this type; toGoalType matches on it and writeToParcel
         * writes it.
         */
        int _value;

        GoalType(int value) {
            this._value = value;
        }

        /**
         * Searches the constants in order; a code that matches none, such as 0 or 9, gives
         * GENERAL.
         */
        public static GoalType toGoalType(int value) {
            GoalType[] types = GoalType.values();
            for (GoalType type : types) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return GoalType.GENERAL;
        }

        public int getValue() {
            return this._value;
        }

        /**
         * Each constant returns its own localized label; getDisplayText uses it when the title
         * info names no item.
         */
        public abstract String getName(Context context);
    }

    public enum ComplianceType {
        NUMERIC(1),
        TRACK(2),
        IMPROVE(3),
        CUSTOM(99);

        int _value;

        ComplianceType(int value) {
            this._value = value;
        }

        /**
         * Searches the constants in order; a code that matches none, such as 4, gives CUSTOM.
         */
        public static ComplianceType toComplianceType(int value) {
            ComplianceType[] types = ComplianceType.values();
            for (ComplianceType type : types) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return ComplianceType.CUSTOM;
        }

        public int getValue() {
            return this._value;
        }
    }
    //endregion
}
