/*
 * Links a series answer ID to the questionnaire IDs in that series; Gson loads it from JSON, and
 * it travels between Android components as a Parcelable.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class QuestionnaireSeries implements Parcelable {
    @SerializedName("SeriesAnswerID")
    private String seriesAnswerId;
    @SerializedName("QuestionnaireIDs")
    private List<String> questionnaireIds;

    public QuestionnaireSeries() {}

    public QuestionnaireSeries(Parcel in){
        seriesAnswerId = in.readString();
        // A fresh list is needed because readStringList fills the list it is given, so after
        // unparceling this field is not null.
        questionnaireIds = new ArrayList<>();
        in.readStringList(questionnaireIds);
    }

    @Override
    public void writeToParcel(Parcel out, int flags){
        out.writeString(seriesAnswerId);
        out.writeStringList(questionnaireIds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QuestionnaireSeries> CREATOR = new Creator<QuestionnaireSeries>() {

        @Override
        public QuestionnaireSeries createFromParcel(Parcel in) {
            return new QuestionnaireSeries(in);
        }

        @Override
        public QuestionnaireSeries[] newArray(int size) {
            return new QuestionnaireSeries[size];
        }
    };

    public String getSeriesAnswerId() {
        // Returns an empty string in place of null, for example when the JSON had no
        // SeriesAnswerID.
        return seriesAnswerId != null ? seriesAnswerId : "";
    }

    /**
     * Returns the internal list itself, so callers' changes affect this object; after Gson it can
     * be null if the key was absent.
     */
    public List<String> getQuestionnaireIds() { return questionnaireIds; }
}
