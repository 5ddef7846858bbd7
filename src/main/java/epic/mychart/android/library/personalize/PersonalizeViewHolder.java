/*
 * Renders one row of the personalize list for a PersonalizedPatient and writes the user's edits
 * back into that patient. The constructor looks up the row's views, applies the theme, collects
 * the color buttons from the picker's ImageButton children and wires the click listeners. After
 * that, bind fills the row from a patient and can be called again when the row is reused for
 * another patient. Nickname edits, color taps and photo-button taps change the bound patient and
 * are reported to the listener given to setListener. Both the patient and the listener are held
 * through weak references. The avatar, check mark and button label are redrawn from the patient's
 * state, not from the tap itself.
 */
package epic.mychart.android.library.personalize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.AccountStatus;
import epic.mychart.android.library.general.BrandingColors;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PersonalizeViewHolder extends RecyclerView.ViewHolder {

    /**
     * ImageButton children of the color picker, in layout order; each button's tag holds its color
     * index as a string, which is parsed both during setup and on every tap.
     */
    private List<ImageButton> colorButtons;

    private TextView nameText;

    private LinearLayout expirationContainer;
    private TextView expirationText;
    private TextView refusalText;

    private ImageView photoView;
    private Button photoButton;

    private TextView nicknameText;
    private EditText nicknameEdit;
    /**
     * The watcher currently attached to nicknameEdit, kept so that the next bind can detach it
     * before it fills the field.
     */
    private TextWatcher nicknameWatcher;

    private TextView colorLabel;
    private LinearLayout colorPickerView;

    /**
     * Held weakly, so this holder does not keep the bound patient or the listener alive; both must
     * be referenced elsewhere for as long as the row is on screen.
     */
    private WeakReference<PersonalizedPatient> personRef;
    private WeakReference<PersonalizeListener> listenerRef;

    /**
     * Order matters here: initColorButtons must run before setClickListeners, which iterates
     * colorButtons. bind and setListener must run before the row can receive taps, because the
     * handlers read personRef and listenerRef.
     */
    PersonalizeViewHolder(final Context context, View v) {
        super(v);

        nameText = (TextView) v.findViewById(R.id.wp_name_text_view);
        expirationContainer = (LinearLayout) v.findViewById(R.id.wp_expiration_message_container);
        expirationText = (TextView) v.findViewById(R.id.wp_expiration_message_text_view);
        refusalText = (TextView) v.findViewById(R.id.wp_refusal_message_text_view);
        photoView = (ImageView) v.findViewById(R.id.wp_photo_image_view);
        photoButton = (Button) v.findViewById(R.id.wp_photo_button);
        nicknameText = (TextView) v.findViewById(R.id.wp_nickname_text_view);
        nicknameEdit = (EditText) v.findViewById(R.id.wp_nickname_edit_text);
        colorLabel = (TextView) v.findViewById(R.id.wp_color_text_view);
        colorPickerView = (LinearLayout) v.findViewById(R.id.wp_color_picker_view);

        setLabels();
        applyTheme(context);
        initColorButtons(context);
        setClickListeners(context);

        //Only allow alphanumeric characters and limit the total length of the nickname
        nicknameEdit.setFilters(
                new InputFilter[] {
                        new CharacterSetInputFilter(context),
                        new InputFilter.LengthFilter(20)});
    }

    /**
     * Overwrites every part of the row for the given patient, so a reused holder shows nothing
     * from its previous patient. An absent message hides its view, and a missing nickname clears
     * the field.
     */
    void bind(Context context, PersonalizedPatient person) {
        // Preserve a reference to this patient
        this.personRef = new WeakReference<>(person);

        // Update the name text
        String name = person.getPerson().getSortKey();
        nameText.setText(name);
        // The accessibility label formats the same sort key into a string resource, so screen
        // readers announce the name with context.
        nameText.setContentDescription(context.getString(R.string.wp_personalize_name_accessibility_label, name));

        // Update the expiration message
        String expirationMessage = getExpirationMessage(context, person.getPerson());
        // getExpirationMessage returns null unless the person is a PatientAccess with status
        // EXPIRING_SOON and a non-empty till-date text. The container is then set to GONE, so it
        // takes no space in the row.
        if (expirationMessage != null) {
            expirationText.setText(expirationMessage);
            expirationContainer.setVisibility(View.VISIBLE);
        } else {
            expirationText.setText("");
            expirationContainer.setVisibility(View.GONE);
        }

        // The refusal message is null unless the person is a PatientAccess that has allowed
        // service areas and at least one of them.
        String refusalMessage = getRefusalMessage(context, person.getPerson());
        if (refusalMessage != null) {
            refusalText.setText(refusalMessage);
            refusalText.setVisibility(View.VISIBLE);
        } else {
            refusalText.setText("");
            refusalText.setVisibility(View.GONE);
        }

        // Update the photo
        updatePhoto(context);

        //Check if the patient is allowed to upload a photo of themself and display the ui accordingly
        if (Session.hasPatientFlag("PHOTOUPLOAD", Session.getPatient())) {
            // The check reads the session's current patient rather than the bound one, so every
            // row shows or hides the button alike. The label is chosen only when the button is
            // shown.
            photoButton.setVisibility(View.VISIBLE);
            updatePhotoButton();
        } else {
            photoButton.setVisibility(View.GONE);
        }

        // Get the nickname
        String nickname = person.getDisplayName();
        String defaultNickname = person.getPerson().getSortKey();

        // Set the nickname in the text field if it's actually a nickname and not just the sort key
        nicknameEdit.removeTextChangedListener(nicknameWatcher);
        // A nickname equal to the sort key counts as no nickname.
        // PersonalizedPatient.setDisplayName stores the sort key for blank input, so a cleared
        // field comes back empty with the sort key as its hint. For example, a sort key "Alex" and
        // display name "Alex" leave the field empty.
        if (nickname != null && !nickname.equals(defaultNickname)) {
            nicknameEdit.setText(person.getDisplayName());
        } else {
            nicknameEdit.setText("");
        }
        nicknameEdit.setHint(person.getPerson().getSortKey());

        // Each bind removes the previous watcher before filling the field and adds a new one
        // afterwards, so filling the field does not trigger any watcher.
        addNicknameWatcher();

        // Runs last, so the check mark matches the patient's effective color, which may come from
        // an unsaved color index.
        updateColorSelection(context);
    }

    /**
     * The handlers call listenerRef.get() directly, so this must be set before the user can tap
     * the photo button or edit the nickname.
     */
    void setListener(PersonalizeListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    private void setLabels() {
        nicknameText.setText(R.string.wp_personalize_nickname_label);
        colorLabel.setText(R.string.wp_personalize_color_label);
    }

    /**
     * All color buttons share one listener, which recovers the color from the tapped button's tag;
     * for example, tag "3" selects color index 3.
     */
    private void setClickListeners(final Context context) {
        // Set the click listener on the "add photo" button
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may have been collected, so it is checked before use.
                // personRef.get() is passed as is and is null if the patient has been collected.
                if (listenerRef.get() != null) {
                    listenerRef.get().onPhotoRequested(personRef.get());
                }
            }
        });

        // Set the click listener on the color buttons
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String)v.getTag();
                int colorIndex = Integer.parseInt(tag);

                // Select the tapped color
                onColorSelected(context, colorIndex);
            }
        };

        // Set click listeners on all the buttons inside the color picker
        for (ImageButton imageButton : colorButtons) {
            imageButton.setOnClickListener(listener);
        }
    }

    /**
     * Returns early and keeps the layout's colors when there is no organization context,
     * organization or theme. Otherwise the expiration text gets the alarm color resource and the
     * photo button gets the brand color.
     */
    private void applyTheme(Context context) {
        if ((ContextProvider.getInstance().getOrganizationContext() == null || ContextProvider.getInstance().getOrganizationContext().getOrganization() == null)) {
            return;
        }
        IPETheme theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        expirationText.setTextColor(context.getResources().getColor(R.color.wp_alarm_textcolor));
        photoButton.setTextColor(theme.getBrandColor());
    }

    /**
     * Creates a new watcher on each call and stores it, so the next bind removes exactly this one.
     * Every change to the text, deletions included, pushes the whole field text to the patient
     * through onNicknameChanged.
     */
    private void addNicknameWatcher() {

        nicknameWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String displayName = s.toString();
                onNicknameChanged(displayName);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        nicknameEdit.addTextChangedListener(nicknameWatcher);
    }


    /**
     * Only ImageButton children of the picker are counted as color buttons. numColors is the
     * number found, and it goes into each button's label next to that button's tag: with eight
     * buttons, tag "2" passes "2" and "8".
     */
    private void initColorButtons(Context context) {
        colorButtons = new ArrayList<>();

        // Get all the buttons in the list
        for (int i = 0; i < colorPickerView.getChildCount(); i++) {
            View view = colorPickerView.getChildAt(i);
            if (view instanceof ImageButton) {
                ImageButton button = (ImageButton)view;
                colorButtons.add(button);
            }
        }

        // Set the background of each button to the appropriate color from the resources
        int numColors = colorButtons.size();
        for (ImageButton button : colorButtons) {
            String tag = (String)button.getTag();
            int colorIndex = Integer.parseInt(tag);

            int color = BrandingColors.getPersonColorAt(context, colorIndex);

            // Set the button color
            Drawable background = button.getBackground().mutate();
            background.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            // Set the accessibility label
            button.setContentDescription(context.getString(R.string.wp_personalize_color_accessibility_label, String.valueOf(colorIndex), String.valueOf(numColors)));
        }
    }

    /**
     * The patient trims the text and replaces blank input with the sort key, so the stored name
     * can differ from the field. The listener is then told that something changed.
     */
    private void onNicknameChanged(String nickname) {
        personRef.get().setDisplayName(nickname);

        if (listenerRef.get() != null) {
            listenerRef.get().onChanged();
        }
    }

    /**
     * Stores the new index, then redraws both the check mark and the avatar, because a patient
     * without a photo is drawn in its color.
     */
    private void onColorSelected(Context context, int colorIndex) {
        personRef.get().setColorIndex(colorIndex);
        updateColorSelection(context);
        updatePhoto(context);

        if (listenerRef.get() != null) {
            listenerRef.get().onChanged();
        }
    }

    /**
     * findPersonColorIndex maps the effective color back to an index, and the lookup below
     * subtracts one from it, so index 1 selects the first button found in the picker. Every button
     * is cleared first, so only one carries the check mark.
     */
    private void updateColorSelection(Context context) {
        // Get color index
        int colorIndex = BrandingColors.findPersonColorIndex(context, personRef.get().getColor(context));

        // Make sure that only the correct color is selected
        for (ImageButton button : colorButtons) {
            button.setSelected(false);
            button.setImageDrawable(null);
        }

        ImageButton selectedButton = colorButtons.get(colorIndex - 1);
        selectedButton.setSelected(true);
        selectedButton.setImageDrawable(context.getDrawable(R.drawable.wp_checkmark));
    }

    /**
     * Does nothing if the patient has been collected. getPhoto returns null for a deleted photo or
     * for no photo, and the row then falls back to a generated avatar 150 dp wide, drawn from the
     * display name and the current color.
     */
    private void updatePhoto(Context context) {
        PersonalizedPatient person = personRef.get();
        if (person == null) {
            return;
        }

        // Get the bitmap to render
        Bitmap bitmap;
        if (person.getPhoto(context) != null) {
            bitmap = person.getPhoto(context);
        } else {
            // If there is no photo, render a generic image with the display name and current color
            String displayName = person.getDisplayName();
            int size = (int)UiUtil.convertDpToPixel(context, 150.0F);
            bitmap = ViewUtil.createAvatarBitmap(context, null, person.getColor(context), displayName, size);
        }

        // Set the bitmap as the image, making it circular first
        RoundedBitmapDrawable pic = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        pic.setCircular(true);
        photoView.setImageDrawable(pic);
    }

    /**
     * Only PHOTO_SET shows the edit label; NO_PHOTO and PHOTO_DELETED both show the add label.
     */
    private void updatePhotoButton() {
        PersonalizedPatient person = personRef.get();
        if(person == null) {
            return;
        }

        if(person.getPhotoStatus() == PhotoStatus.PHOTO_SET) {
            photoButton.setText(R.string.wp_personalize_edit_photo_button);
        } else {
            photoButton.setText(R.string.wp_personalize_add_photo_button);
        }
    }

    private String getExpirationMessage(Context context, IPEPerson person) {
        // Formulate the expiration message string
        if (!(person instanceof PatientAccess)) {
            return null;
        }

        PatientAccess patient = (PatientAccess)person;
        if (patient.getStatus() != AccountStatus.EXPIRING_SOON) {
            return null;
        }

        // Do not return anything if the date text is unknown
        if (StringUtils.isNullOrEmpty(patient.getTillDateText(context))) {
            return null;
        }

        // getTillDateText is called again to format the message; its result was checked just above
        // to be non-empty.
        return context.getString(R.string.wp_personalize_access_expiration_message, patient.getTillDateText(context));
    }

    private String getRefusalMessage(Context context, IPEPerson person) {
        // Formulate the refusal message string
        if (!(person instanceof PatientAccess)) {
            return null;
        }

        PatientAccess patient = (PatientAccess)person;

        if (!patient.hasAllowedServiceAreas()) {
            return null;
        }

        if (patient.getAllowedServiceAreas().size() == 0) {
            return null;
        }

        // The wording of the refusal comes from CurrencyFormatter.getRefusalText and is wrapped in
        // the personalize refusal string.
        return context.getString(R.string.wp_personalize_refusal_message, CurrencyFormatter.getRefusalText(context, patient));
    }

}
