package epic.mychart.android.library.api.alerts;

import android.content.Context;

import epic.mychart.android.library.api.patient.IWPPatient;

/**
 * An Alert shown for a patient, e.g. new messages, upcoming appointments or refills due
 */
@SuppressWarnings("unused")
public interface IWPAlert {

    /**
     * @return The patient to whom this Alert belongs
     */
    IWPPatient getPatient();

    /**
     * @param context A Context used to read the app's strings
     * @return The text of the Alert as it is shown to the user
     */
    String getDisplayString(Context context);
}
