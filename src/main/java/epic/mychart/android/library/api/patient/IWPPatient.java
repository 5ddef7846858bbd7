package epic.mychart.android.library.api.patient;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;

import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;

import epic.mychart.android.library.api.shared.IWPPerson;

/**
 * An IWPPatient represents a profile that the user can swap to. A profile can be a patient on the
 * user's account or the user themself.
 */
public interface IWPPatient extends IPEPatient, IPEPatientIndex, IWPPerson {
    /**
     * @return The color for the patients name when it appears in lists. {@link Color#BLACK}
     */
    @ColorInt
    @Override
    default int getTextColor(Context context) {
        // Default for every implementation that does not override it: plain black, ignoring the
        // context.
        return Color.BLACK;
    }
}
