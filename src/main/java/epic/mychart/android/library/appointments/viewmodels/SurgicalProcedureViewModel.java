/*
 * Turns one surgical procedure into display values, starting with the procedure name as title.
 * When a provider with a non-empty name is present, it also builds a surgeon line from a format
 * resource and the plain provider name, and uses the provider as image source if
 * ProviderImageView.canLoadImage allows it. Text getters resolve with a Context on each call and
 * return null for any field never set.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.SurgicalProcedure;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ProviderImage;
import epic.mychart.android.library.sharedmodel.Provider;

public class SurgicalProcedureViewModel {
    private TextProvider title;
    private TextProvider surgeonText;
    private TextProvider providerText;
    private ProviderImage providerImage;

    public SurgicalProcedureViewModel(SurgicalProcedure surgicalProcedure) {
        // The title is set unconditionally from the procedure name; no empty check is made here.
        setTitle(new TextProvider.PlainText(surgicalProcedure.getName()));

        Provider provider = surgicalProcedure.getProvider();
        // A null provider is handled like an empty name, so the surgeon line, provider text and
        // image all stay null.
        String providerName = provider == null ? null : provider.getName();

        if (!StringUtils.isNullOrEmpty(providerName)) {
            setSurgeonText(new TextProvider.ResourceText(
                    R.string.wp_appointment_primary_surgeon_for_procedure,
                    providerName
            ));
            setProviderText(new TextProvider.PlainText(providerName));

            if (ProviderImageView.canLoadImage(provider)) {
                // The Provider object itself is passed as the ProviderImage; no separate image
                // object is built.
                setProviderImage(provider);
            }
        }
    }

    public String getTitle(Context context) {
        return (title == null)
            ? null
            : title.getText(context);
    }

    public void setTitle(TextProvider title) {
        this.title = title;
    }

    public String getSurgeonText(Context context) {
        return (surgeonText == null)
            ? null
            : surgeonText.getText(context);
    }

    public void setSurgeonText(TextProvider surgeonText) {
        this.surgeonText = surgeonText;
    }

    public String getProviderText(Context context) {
        return (providerText == null)
            ? null
            : providerText.getText(context);
    }

    public void setProviderText(TextProvider providerText) {
        this.providerText = providerText;
    }

    public ProviderImage getProviderImage() {
        return this.providerImage;
    }

    public void setProviderImage(ProviderImage providerImage) {
        this.providerImage = providerImage;
    }
}
