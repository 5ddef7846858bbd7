/*
 * Wraps one Medication as a selectable row for the refill list. The constructor computes the
 * common name and refill subtext once from MedicationDisplay and starts the note empty, while the
 * product name, id, directions and pharmacy are read from the wrapped medication on each call.
 * Rows can be parceled, carrying the strings, the medication and the note.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A MedicationForRefill provides the fields necessary to display a row of
 * medications that can be selected to be refilled
 */
public class MedicationForRefill implements Parcelable
{
	private String commonName;
	private String refillSubtext;
	/**
	 * Not written to the parcel, so a row rebuilt from a parcel always starts unselected.
	 */
	private boolean selected;
	private Medication medication;
	private String note;
	
	public MedicationForRefill(Medication medication, Context context)
	{
		this.medication = medication;
		this.setCommonName(MedicationDisplay.getSubtext(medication, context));
		this.setRefillSubtext(MedicationDisplay.getRefillText(medication, context));
		// The note starts as an empty string, not null.
		this.setNote("");
	}
	
    public String getCommonName()
	{
        return commonName;
	}

	public void setCommonName(String commonName)
	{
        this.commonName = commonName;
	}

	public String getRefillSubtext()
	{
        return refillSubtext;
	}

	public void setRefillSubtext(String refillSubtext)
	{
        this.refillSubtext = refillSubtext;
	}

    public boolean isSelected()
	{
        return selected;
	}

	public void setSelected(boolean selected)
	{
        this.selected = selected;
	}

	public String getNote()
	{
        return note;
	}
	
	public void setNote(String note)
	{
        this.note = note;
	}
	
	public String getProductName(Context context)
	{
		return MedicationDisplay.getDisplayName(medication, context);
	}
	
	/**
	 * These getters read the wrapped medication directly, so a row built with a null medication
	 * throws a NullPointerException here.
	 */
	public String getMedicationId(){
		return medication.getId();
	}

	public String getDirections(){
		return medication.getDirections();
	}

	public Pharmacy getPharmacy(){
		return medication.getPharmacy();
	}
	
	public MedicationForRefill(Parcel in)
	{
		// The read order must match writeToParcel: commonName, refillSubtext, medication, then
		// note.
		commonName = in.readString();
		refillSubtext = in.readString();
		medication = in.readParcelable(getClass().getClassLoader());
		note = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(commonName);
		dest.writeString(refillSubtext);
		dest.writeParcelable(medication, flags);
		dest.writeString(note);
	}
	
	public static final Parcelable.Creator<MedicationForRefill> CREATOR = new Parcelable.Creator<MedicationForRefill>()
	{
		public MedicationForRefill createFromParcel(Parcel in) { return new MedicationForRefill(in);}
		public MedicationForRefill[] newArray(int size) {return new MedicationForRefill[size];}
	};
}
