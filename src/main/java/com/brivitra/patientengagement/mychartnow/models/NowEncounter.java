/*
 * Holds one encounter's details as parsed by Gson from JSON, can move between components as a
 * Parcelable, and serves as an IPEEncounter. The now context drives the date strings, short
 * description, icon and welcome text. Each of these falls back to an empty string, 0 or null when
 * no context is set. A nested TypeAdapterFactory handles the Features array and drops entries
 * without an activity type at parse time.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.alerts.IPEEncounterAlert;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Model class for an Encounter
 */
@SuppressWarnings("unused")
public class NowEncounter implements Parcelable, IPEEncounter {

    @SerializedName("NowContextID")
    private NowContext contextId;

    @SerializedName("ContactSerialNumber")
    private String contactSerialNumber;

    @SerializedName("DepartmentName")
    private String departmentName;

    @SerializedName("LocationName")
    private String locationName;

    @SerializedName("StartInstant")
    private Date startInstant;

    @SerializedName("EndInstant")
    private Date endInstant;

    @SerializedName("EncounterReasons")
    private ArrayList<EncounterReason> encounterReasons;

    @JsonAdapter(FeatureAdapterFactory.class)
    @SerializedName("Features")
    private ArrayList<Feature> features;

    @SerializedName("EncounterURI")
    private String encounterUri;

    @SerializedName("UniqueContactIdentifier")
    private String uniqueContactId;

    // Empty constructor needed for GSON
    NowEncounter() {

    }

    /**
     * Mirrors writeToParcel field for field, so any change to one must be made in the same order
     * in the other. Long.MIN_VALUE marks a missing date, so an instant of exactly that many
     * milliseconds would come back as null.
     */
    private NowEncounter(Parcel in) {
        int nowIdOrdinal = in.readInt();
        contextId = nowIdOrdinal == -1 ? null : NowContext.values()[nowIdOrdinal];
        contactSerialNumber = in.readString();
        departmentName = in.readString();
        locationName = in.readString();
        long date = in.readLong();
        startInstant = date == Long.MIN_VALUE ? null : new Date(date);
        date = in.readLong();
        endInstant = date == Long.MIN_VALUE ? null : new Date(date);
        encounterReasons = in.createTypedArrayList(EncounterReason.CREATOR);
        features = in.createTypedArrayList(Feature.CREATOR);
        encounterUri = in.readString();
        uniqueContactId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The context is stored by ordinal with -1 for null, so NowContext constants must keep
        // their order between writing and reading.
        dest.writeInt(contextId == null ? -1 : contextId.ordinal());
        dest.writeString(contactSerialNumber);
        dest.writeString(departmentName);
        dest.writeString(locationName);
        dest.writeLong(startInstant == null ? Long.MIN_VALUE : startInstant.getTime());
        dest.writeLong(endInstant == null ? Long.MIN_VALUE : endInstant.getTime());
        dest.writeTypedList(encounterReasons);
        dest.writeTypedList(features);
        dest.writeString(encounterUri);
        dest.writeString(uniqueContactId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NowEncounter> CREATOR = new Creator<NowEncounter>() {
        @Override
        public NowEncounter createFromParcel(Parcel in) {
            return new NowEncounter(in);
        }

        @Override
        public NowEncounter[] newArray(int size) {
            return new NowEncounter[size];
        }
    };

    public ArrayList<Feature> getFeatures() {
        return features;
    }

    @Override
    public String getContactSerialNumber() {
        return contactSerialNumber;
    }

    /**
     * The URL type is ignored, and every type gets the same encounter URI.
     */
    @Override
    public String getUrl(UrlType urlType) {
        return encounterUri;
    }

    @Override
    public String getUniqueContactIdentifier() {
        return uniqueContactId;
    }

    /**
     * Collects every alert of the given patient that is an IPEEncounterAlert, keeping their order.
     * The patient must not be null, because its alert list is iterated directly.
     * Feature.getBadgeCount and the switcher then filter these alerts by type.
     */
    @Override
    public List<IPEEncounterAlert> getEncounterAlerts(IPEPatient ipePatient) {
        ArrayList<IPEEncounterAlert> alerts = new ArrayList<>();

        for (IPEAlert alert : ipePatient.getAlerts()) {
            if (alert instanceof IPEEncounterAlert) {
                alerts.add((IPEEncounterAlert) alert);
            }
        }

        return alerts;
    }

    /**
     * Turns the parsed NowContext back into its string id, which NowSwitcherFragment converts back
     * with getValueFromString.
     */
    @Override
    public String getNowContextId() {
        return NowContext.getStringFromValue(contextId);
    }

    /**
     * Returns an empty string when the instant, the context id or the Android context is missing.
     * Otherwise the now context formats the instant.
     */
    public CharSequence getStartDateString(Context context) {
        if (startInstant == null) {
            return "";
        }
        if (contextId == null || context == null) {
            return "";
        }
        return contextId.getStartDateString(context, startInstant);
    }

    public CharSequence getEndDateString(Context context) {
        if (endInstant == null) {
            return "";
        }
        if (contextId == null || context == null) {
            return "";
        }
        return contextId.getEndDateString(context, endInstant);
    }

    public CharSequence getShortDescription(Context context, PatientContext patientContext) {
        if (contextId != null) {
            return contextId.getShortDescription(context, patientContext);
        }
        return "";
    }

    /**
     * Returns 0 when there is no now context. 0 is not a valid drawable resource id, so callers
     * need to check before loading it.
     */
    public int getIcon() {
        if (contextId != null) {
            return contextId.getIcon();
        }
        return 0;
    }

    public NowContext getContextId() {
        return contextId;
    }

    public String getLocationName() {
        return locationName;
    }

    /**
     * Returns null without a now context. Otherwise the context builds the greeting from this
     * encounter and the patient.
     */
    public CharSequence getWelcomeGreeting(Context context, PatientContext patientContext) {
        if (contextId == null) {
            return null;
        }
        return contextId.getWelcomeGreeting(context, patientContext, this);
    }

    public CharSequence getWelcomeHeader(Context context, PatientContext patientContext) {
        if (contextId == null) {
            return null;
        }
        return contextId.getWelcomeHeader(context, patientContext, this);
    }

    public ArrayList<EncounterReason> getEncounterReasons() {
        return encounterReasons;
    }

    /**
     * Class adapter factory that will specifically adapt parsing of the feature list.
     *
     */
    class FeatureAdapterFactory implements TypeAdapterFactory {
        /**
         * Returns an adapter only for ArrayList<Feature>; returning null for any other type tells
         * Gson to use its default adapter. ArrayList<Feature> passes both checks, while
         * ArrayList<String> or a plain List gets null.
         */
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Type theType = type.getType();

            // Check whether this is a list.
            boolean isList = type.getRawType() == ArrayList.class
                    && theType instanceof ParameterizedType;

            // Check whether this is a list of Feature.
            if (isList) {
                ParameterizedType pType= (ParameterizedType) theType;
                Type[] arrayType = pType.getActualTypeArguments();
                // Compares the single type argument with Feature. The checks above already
                // guarantee a parameterized ArrayList.
                if(arrayType[0] != TypeToken.get(Feature.class).getType()) {
                    return null;
                }
            }
            else {
                return null;
            }

            //noinspection unchecked
            return (TypeAdapter<T>)createListAdapter(gson.getAdapter(Feature.class));
        }

        /**
         * Wraps Gson's own Feature adapter, so each element still parses by its field annotations
         * and only the list handling is customized.
         */
        private TypeAdapter<ArrayList<Feature>> createListAdapter(final TypeAdapter<Feature> featureAdapter) {
            return new TypeAdapter<ArrayList<Feature>>() {

                public void writeList(JsonWriter writer, ArrayList<Feature> value)
                        throws IOException {
                    if (value == null) {
                        writer.nullValue();
                        return;
                    }
                    writer.beginArray();
                    for (Feature feature : value) {
                        featureAdapter.write(writer, feature);
                    }
                    writer.endArray();
                }

                public ArrayList<Feature> readList(JsonReader reader)
                        throws IOException {
                    // A JSON null for Features leaves the field null rather than an empty list, so
                    // getFeatures can return null.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        return null;
                    }

                    ArrayList<Feature> features = new ArrayList<>();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Feature feature = featureAdapter.read(reader);
                        // Entries that parse to null or lack an activity type are skipped. An
                        // array of three features where one has no Activity value yields a list of
                        // two.
                        if (feature != null && feature.getActivity() != null) {
                            features.add(feature);
                        }
                    }
                    reader.endArray();
                    return features;
                }

                // Serialization writes each feature back through the element adapter without any
                // filtering.
                @Override
                public void write(JsonWriter writer, ArrayList value) throws IOException {
                    writeList(writer, value);
                }

                @Override
                public ArrayList<Feature> read(JsonReader reader) throws IOException {
                    return readList(reader);
                }
            };
        }
    }
}
