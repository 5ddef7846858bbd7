/*
 * Gives a provider's biography as an ordered list of label/value pairs for display. It builds the
 * list from an about-me statement, a role description and question-and-answer pairs. Instances are
 * made either by copying an EncounterSpecificListableProvider2018, whose encounter fields pass
 * through the base copy constructor, or from a Parcel. The Parcel format is the base format
 * followed by the three bio fields.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.Pair;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Encounter-specific provider with biography details
 */
public class EncounterSpecificProviderBioDetails extends EncounterSpecificProviderBase
{
	@SerializedName("AboutMeStatement") private final String aboutMeStatement;
	@SerializedName("RoleDescription") private final String roleDescription;
	@SerializedName("AboutMeQuestions") private final QuestionAnswerPair[] aboutMeQuestions;

	/**
	 * Copies the base fields through the base class copy constructor, then takes the three bio
	 * fields from the model's getters. The questions array is shared with the model.
	 */
	public EncounterSpecificProviderBioDetails(EncounterSpecificListableProvider2018 model)
	{
		super(model);
		aboutMeStatement = model.getAboutMeStatement();
		roleDescription = model.getRoleDescription();
		aboutMeQuestions = model.getAboutMeQuestions();
	}

	/**
	 * Pairs appear in a fixed order: the about-me statement, then the role description, then each
	 * question-and-answer pair. An entry is added only when its text is non-empty.
	 */
	public ArrayList<Pair<String, String>> getBioDetails(Context context, PatientContext patientContext) {
		ArrayList<Pair<String, String>> listDetails = new ArrayList<>();

		if (!StringUtils.isNullOrEmpty(aboutMeStatement)) {
			Pair<String, String> statementPair = new Pair<>(context.getResources().getString(R.string.wp_care_team_bio_about_me_label),
					aboutMeStatement.trim());
			listDetails.add(statementPair);
		}

		String roleDescriptionString = null;
		if(roleDescription != null)
		{
			// Converts the HTML description to plain text before the emptiness check, so a
			// description made only of markup, such as "<b></b>", is left out.
			roleDescriptionString = Html.fromHtml(roleDescription).toString();
		}
		if (!StringUtils.isNullOrEmpty(roleDescriptionString)) {
			String roleDescriptionLabel = null;
			// The proxy label is used only when a switched patient has a non-empty nickname.
			if(patientContext.isPatientSwitched() && patientContext.getPatient() != null && !StringUtils.isNullOrEmpty(patientContext.getPatient().getNickname()))
			{
				roleDescriptionLabel = context.getResources().getString(R.string.wp_care_team_bio_role_description_label_proxy, patientContext.getPatient().getNickname());
			}
			else
			{
				roleDescriptionLabel = context.getResources().getString(R.string.wp_care_team_bio_role_description_label);
			}
			Pair<String, String> descriptionPair = new Pair<>(roleDescriptionLabel,
					roleDescriptionString);
			listDetails.add(descriptionPair);
		}

		if (aboutMeQuestions != null) {
			for (QuestionAnswerPair questionAnswer : aboutMeQuestions) {
				// Pairs missing either side are skipped. Kept pairs are trimmed on both sides.
				if (!StringUtils.isNullOrEmpty(questionAnswer.question) && !StringUtils.isNullOrEmpty(questionAnswer.answer)) {
					Pair<String, String> aboutQuestionPair = new Pair<>(questionAnswer.question.trim(),
							questionAnswer.answer.trim());
					listDetails.add(aboutQuestionPair);
				}
			}
		}

		return listDetails;
	}

	/**
	 * A parcelable question and answer. Its only constructor is private and reads from a Parcel.
	 */
	static class QuestionAnswerPair implements Parcelable
	{
		@SerializedName("Question")
		final String question;
		@SerializedName("Answer")
		final String answer;

		private QuestionAnswerPair(final Parcel in) {
			this.question = in.readString();
			this.answer = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeString(this.question);
			dest.writeString(this.answer);
		}

		static final Creator<QuestionAnswerPair> CREATOR = new Creator<QuestionAnswerPair>() {
			@Override
			public QuestionAnswerPair createFromParcel(final Parcel source) {
				return new QuestionAnswerPair(source);
			}

			@Override
			public QuestionAnswerPair[] newArray(final int size) {
				return new QuestionAnswerPair[size];
			}
		};
	}

	/**
	 * Reads the base fields first, then the three bio fields in the same order writeToParcel
	 * writes them.
	 */
	private EncounterSpecificProviderBioDetails(Parcel in)
	{
		super(in);
		this.aboutMeStatement = in.readString();
		this.roleDescription = in.readString();
		this.aboutMeQuestions = in.createTypedArray(QuestionAnswerPair.CREATOR);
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

	public static final Creator<EncounterSpecificProviderBioDetails> CREATOR = new Creator<EncounterSpecificProviderBioDetails>() {
		@Override
		public EncounterSpecificProviderBioDetails createFromParcel(Parcel in) {
			return new EncounterSpecificProviderBioDetails(in);
		}

		@Override
		public EncounterSpecificProviderBioDetails[] newArray(int size) {
			return new EncounterSpecificProviderBioDetails[size];
		}
	};
}
