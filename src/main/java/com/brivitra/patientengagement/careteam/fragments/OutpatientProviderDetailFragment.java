/*
 * Shows a provider's details in an alert dialog with an OK button, plus actions for messaging or
 * scheduling when the patient may use them. The patient context and provider arrive as parcelable
 * arguments, and onCreate reads them before the dialog is built. onCreateDialog asks the message
 * and appointment component APIs whether each action is allowed and passes those flags to
 * OutpatientProviderDetailView. The view reports taps back through the listener methods, and each
 * of these starts the matching activity and closes the dialog.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.careteam.view.OutpatientProviderDetailView;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IMessageComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * OutpatientProviderDetailFragment is a popover dialog that shows details about a specific provider and how to schedule/message the provider.
 */
public class OutpatientProviderDetailFragment extends DialogFragment implements OutpatientProviderDetailView.OnActionListener {
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_PROVIDER = "com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment.KEY_PROVIDER";

    private PatientContext patientContext;
    private OutpatientProvider provider;

    /**
     * Creates an instance of this fragment.
     * @param patientContext The {@link PatientContext} used to retrieve data for this fragment.
     * @param provider The provider whose details are being displayed.
     * @return A new instance of OutpatientProviderDetailFragment.java
     */
    public static OutpatientProviderDetailFragment newInstance(PatientContext patientContext, OutpatientProvider provider) {
        OutpatientProviderDetailFragment instance = new OutpatientProviderDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_PROVIDER, provider);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // If the context, provider or patient context is missing, an empty alert dialog with no
        // view or buttons is returned.
        if (getContext() != null && provider != null && patientContext != null) {
            IMessageComponentAPI messageApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Message, IMessageComponentAPI.class);
            // Messaging is enabled only when the message component is registered and grants access
            // for this patient.
            boolean allowMessaging = messageApi != null && messageApi.getMessageAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;

            IAppointmentComponentAPI appointmentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
            // Appointment access is checked without a patient context, unlike messaging.
            boolean allowAppointments = appointmentAPI != null && appointmentAPI.getAppointmentAccess() == ComponentAccessResult.ACCESS_ALLOWED;

            OutpatientProviderDetailView providerDetailView = new OutpatientProviderDetailView(getContext(), provider, patientContext, allowMessaging, allowAppointments);
            providerDetailView.setListener(this);
            builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setView(providerDetailView.getView());
        }

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            patientContext = (PatientContext) args.getParcelable(KEY_PATIENT_CONTEXT);
            provider = (OutpatientProvider) args.getParcelable(KEY_PROVIDER);
        }
    }

    @Override
    public void onMessageClick(OutpatientProvider provider) {
        IMessageComponentAPI messagesApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Message, IMessageComponentAPI.class);
        if (messagesApi != null) {
            // The intent is built from the provider passed back by the view, which shadows the
            // field of the same name.
            startActivity(messagesApi.getMessageIntent(patientContext, getContext(), provider));
        }
        // The dialog closes even when the message component is absent and no activity was started.
        dismiss();
    }

    @Override
    public void onScheduleClick(OutpatientProvider provider) {
        IAppointmentComponentAPI appointmentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
        if (appointmentAPI != null) {
            startActivity(appointmentAPI.getAppointmentIntent(getContext(), provider));
        }
        // As with messaging, the dialog is dismissed whether or not an appointment screen was
        // launched.
        dismiss();
    }
}
