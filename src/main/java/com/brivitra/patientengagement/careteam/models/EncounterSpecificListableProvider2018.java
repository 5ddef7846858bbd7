/*
 * Extends the listable provider with an about-me statement, a role description and an array of
 * question-and-answer pairs. It exposes these through package-private getters that the
 * EncounterSpecificProviderBioDetails constructor copies from. Its Parcel format is the parent's
 * format followed by these three fields.
 */
package com.brivitra.patientengagement.careteam.models;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

/**
 * 2018 version of parcelable EncounterSpecificListableProvider
 */
public class EncounterSpecificListableProvider2018 extends EncounterSpecificListableProvider
{
	@SerializedName("AboutMeStatement") private final String aboutMeStatement;
	@SerializedName("RoleDescription") private final String roleDescription;
	@SerializedName("AboutMeQuestions") private final EncounterSpecificProviderBioDetails.QuestionAnswerPair[] aboutMeQuestions;

	String getAboutMeStatement()
	{
		return aboutMeStatement;
	}

	String getRoleDescription()
	{
		return roleDescription;
	}

	EncounterSpecificProviderBioDetails.QuestionAnswerPair[] getAboutMeQuestions()
	{
		return aboutMeQuestions;
	}

	/**
	 * The constructor is private, so the CREATOR below is the only path from a Parcel. Parent
	 * fields come first, then these three in write order.
	 */
	private EncounterSpecificListableProvider2018(Parcel in)
	{
		super(in);
		this.aboutMeStatement = in.readString();
		this.roleDescription = in.readString();
		this.aboutMeQuestions = in.createTypedArray(EncounterSpecificProviderBioDetails.QuestionAnswerPair.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(aboutMeStatement);
		dest.writeString(roleDescription);
		dest.writeTypedArray(aboutMeQuestions, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Each subclass declares its own CREATOR so a Parcel rebuilds the matching concrete type.
	 */
	public static final Creator<EncounterSpecificListableProvider2018> CREATOR = new Creator<EncounterSpecificListableProvider2018>() {
		@Override
		public EncounterSpecificListableProvider2018 createFromParcel(Parcel in) {
			return new EncounterSpecificListableProvider2018(in);
		}

		@Override
		public EncounterSpecificListableProvider2018[] newArray(int size) {
			return new EncounterSpecificListableProvider2018[size];
		}
	};
}
