package epic.mychart.android.library.personalize;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.SmartGridLayout;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.fragments.RetainedDialogFragment;
import epic.mychart.android.library.custominterfaces.ResultCallback;
import epic.mychart.android.library.customobjects.CircularAvatarDrawable;
import epic.mychart.android.library.customobjects.ExternalAttachment;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.dialogs.LoadingDialog;
import epic.mychart.android.library.general.AccountStatus;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.CropIntentFactory;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link Fragment} subclass that holds the personalization preferences of each patient under a user's account.
 */
public class PersonalizeFragment extends MyChartFragment implements DialogInterface.OnClickListener, View.OnClickListener, FileUtil.FileChooserTypeSelectionListener {
    // Keys to save the fragment's state
    private static final String IS_DIALOG_ADDED_KEY = ".springboard.LegacyPersonalizeFragment#_isDialogAdded";
    private static final String IS_PROGRESS_ADDED_KEY = ".springboard.LegacyPersonalizeFragment#_isProgressAdded";
    private static final String IS_FINISH_AFTER_SAVE_KEY = ".springboard.LegacyPersonalizeFragment#_isFinishAfterSave";
    private static final String COLOR_CHANGED_INDICES_KEY = ".springboard.LegacyPersonalizeFragment#_ptNdxChangedColor";
    private static final String IMAGE_CHANGED_INDICES_KEY = ".springboard.LegacyPersonalizeFragment#_ptNdxChangedImage";
    private static final String NICKNAME_CHANGED_INDICES_KEY = ".springboard.LegacyPersonalizeFragment#_ptNdxChangedNickname";
    private static final String PATIENT_ACCESS_LIST_KEY = ".springboard.LegacyPersonalizeFragment#_patientAccessList";
    private static final String NEW_IMAGES_KEY = ".springboard.LegacyPersonalizeFragment#_newImages";
    private static final String NICKNAME_IDS_KEY = ".springboard.LegacyPersonalizeFragment#_nicknameIds";
    private static final String COLOR_INDICES_KEY = ".springboard.LegacyPersonalizeFragment#_colorIndices";
    private static final String SELECTED_PERSONALIZED_PATIENT_KEY = ".springboard.LegacyPersonalizeFragment#_selectedPt";

    // Tags for the dialogs presented from this fragment
    private static final String PHOTO_OPTIONS_DIALOG_TAG = ".springboard.LegacyPersonalizeFragment#_dialogFragment";
    private static final String PROGRESS_DIALOG_TAG = ".springboard.LegacyPersonalizeFragment#_progressFragment";


    boolean canTakePhoto;

    // Used to hold newly selected new images until they are saved.
    private final Map<String, ExternalFile> pendingFiles;

    private PersonalizeListener listener;

    // User accounts linked to the current user
    private ArrayList<PatientAccess> patientAccesses;

    // The pending new photo for the i'th patient account (Uri.EMPTY when the photo was deleted)
    private Uri[] newImages;

    // Maps user account index to local resource id used to identify the nickname field for each patient account
    // Used to save nickname state between fragment states (otherwise they'll be reassigned random values by Android)
    private int[] nicknameIds;

    // The selected color for the i'th patient account
    private int[] colorIndices;
    private String takePhotoLabel;
    private String choosePhotoLabel;
    private String deletePhotoLabel;

    // Dialog components used to display warning dialogs, and the progress dialog while saving changes
    private RetainedDialogFragment photoDialog;
    private boolean wasDialogAdded = false;
    private RetainedDialogFragment progressDialog;
    private boolean wasProgressAdded = false;

    // Contains the set of all patient account indices that were updated (color, image, or name)
    private final Set<Integer> nicknameChangedIndices = new HashSet<>(Session.getPatientAccessCount());
    private final Set<Integer> imageChangedIndices = new HashSet<>(Session.getPatientAccessCount());
    private final Set<Integer> colorChangedIndices = new HashSet<>(Session.getPatientAccessCount());

    // The linked user account for which the photo dialog was opened
    private PatientAccess selectedAccess;

    // Set when the user chose to save from the unsaved changes dialog; kept with the fragment's state
    private boolean finishAfterSave = false;

    private LinearLayout container;

    // Contains the number of items that were changed and will be updated on the server.
    // This is set when a save starts, and is used to determine when the progress dialog can be dismissed (when all saves
    // have finished).
    private int pendingSaveCount;
    private final AtomicInteger completedSaveCount;
    private boolean saveFailed;
    boolean hasCustomPhoto;

    //region Fragment Lifecycle

    public static PersonalizeFragment newInstance() {
        Bundle args = new Bundle();

        PersonalizeFragment fragment = new PersonalizeFragment();
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        return fragment;
    }

    public PersonalizeFragment() {
        pendingFiles = new HashMap<>();
        completedSaveCount = new AtomicInteger();
        saveFailed = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PersonalizeListener) {
            listener = (PersonalizeListener) context;
        } else {
            throw new IllegalArgumentException(context.toString() + " must implement " + PersonalizeListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
        if (userContext != null) {
            FileUtil.onRequestPermissionsResult(requestCode, permissions, grantResults, this, userContext);
        }
    }

    @Override
    public void onPermissionDenied() {
    }

    @Override
    public void onPostLoginActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onPostLoginActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: // Photo taken with the camera
                case 2: { // Photo picked from the gallery
                    if (!ActivityUtil.isExternalStorageAvailable()) {
                        Toast.makeText(getContext(), R.string.wp_generic_toast_extstoragenotavailable, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    ExternalFile pendingFile = null;
                    // If we picked an image from gallery, then we must first perform a copy of the image.
                    if (requestCode == 2) {
                        Uri uri = data.getData();
                        pendingFile = ExternalFile.createFromUri(getContext(), ExternalFile.StorageType.PERMANENT, uri);

                        // Add the newly copied file to our collection of pending files so that we can retrieve it later.
                        if(pendingFile != null && pendingFile.exists()) {
                            pendingFiles.put(pendingFile.getContentUri(getContext()).toString(), pendingFile);
                        }
                    } else {
                        String pendingUri = AppPreferences.getStringOrDefault("usericonlocation", "");
                        if (!TextHelper.isNullOrEmpty(pendingUri)) {
                            pendingFile = pendingFiles.get(pendingUri);
                            AppPreferences.removeSysPreference("usericonlocation");
                        }
                    }

                    if (pendingFile != null && pendingFile.exists()) {
                        ExternalAttachment attachment = new ExternalAttachment(getContext(), pendingFile);
                        attachment.setAttachmentType(Attachment.AttachmentType.IMAGE);

                        // If the attachment has no file path, it has to be downloaded first.
                        if (TextHelper.isNullOrEmpty(attachment.getPath())) {
                            ActivityUtil.downloadAttachment(getActivity(), attachment, false, new ResultCallback() {
                                @Override
                                public void onSuccess(@Nullable ExternalAttachment attachment) {
                                    cropImage(attachment);
                                }

                                @Override
                                public void onFailure(IOException e) {
                                    Toast.makeText(getContext(), R.string.wp_main_toast_couldntretrieveimage, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onUpdate(ExternalAttachment attachment) {
                                }
                            });
                        } else {
                            cropImage(attachment);
                        }
                    }

                    break;
                }
                case 3: { // Cropped photo
                    // Apply the photo
                    applyPhoto(Uri.parse(AppPreferences.getStringOrDefault("croppedusericonlocation", "")));
                    AppPreferences.removeSysPreference("croppedusericonlocation");
                    break;
                }
            }
        }
    }

    private void cropImage(ExternalAttachment attachment) {
        boolean success = false;
        int size = getContext().getResources().getInteger(R.integer.wp_croppedpatientside);
        Intent cropIntent = CropIntentFactory.createCropIntent(getContext(), attachment, size, size, pendingFiles, false);

        if(cropIntent != null) {
            try {
                startActivityForResult(cropIntent, 3);

                // Save a URI to the cropped image file in case of returning to this fragment
                AppPreferences.setString("croppedusericonlocation", cropIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());

                success = true;
            } catch (Exception ex) {
                success = false;
            }
        }

        if(!success) {
            // Apply the photo as it is
            applyPhoto(attachment.getFileUri());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.wp_menu_personalize_save) {
            saveChanges();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View button) {
        if (button.getId() == R.id.wp_fragment_personalize_item_btnedit || button.getId() == R.id.wp_fragment_personalize_item_btnadd) {
            // If the clicked button was "Edit," or "Add," show the selection dialogs for selecting a photo
            showPhotoOptions(button);
        } else if (button.getId() == R.id.wp_fragment_personalize_item_color) {
            // If the clicked button was a color item from the color picker
            // The user changed the color for a linked user account
            selectColor(button);
        }
    }

    private void selectColor(View button) {
        // The account associated with the color item that was clicked (Set as a tag during configuration).
        PatientAccess pt = (PatientAccess) button.getTag(R.id.wp_key_tag_patient);

        // The color index of the color item that was clicked (Set as a tag during configuration).
        int newColorIndex = (int) button.getTag(R.id.wp_key_tag_colorindex);

        // The previously selected color for this patient account
        int oldColorIndex = colorIndices[pt.getIndex()];

        if (newColorIndex != oldColorIndex) {
            int newColor = ViewUtil.getPortraitColor(getContext(), newColorIndex);
            int oldColor = ViewUtil.getPortraitColor(getContext(), oldColorIndex);

            colorChangedIndices.add(pt.getIndex());
            colorIndices[pt.getIndex()] = newColorIndex;

            PersonalizeItemHolder itemHolder = PersonalizeItemHolder.from(container.getChildAt(pt.getIndex()));
            // The previously selected color item for this item
            ImageView previousColorView = (ImageView) itemHolder.colorGrid.getChildAt(oldColorIndex);
            
            selectColorView((ImageView) button, newColor);
            resetColorView(previousColorView, oldColor);

            // Set the new photo with the updated color
            itemHolder.photo.setImageDrawable(ViewUtil.createAvatar(getContext(),
                                                                       loadPhoto(pt),
                                                                       ViewUtil.getPortraitColor(getContext(), newColorIndex),
                                                                       pt.getNickname()
            ));
        }
    }

    private void showPhotoOptions(View button) {
        selectedAccess = (PatientAccess) button.getTag(R.id.wp_key_tag_patient);
        hasCustomPhoto = loadPhoto(selectedAccess) != null;

        // A list of the labels for each option shown in the dialog
        CharSequence[] options = getPhotoOptionLabels();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setItems(options, this);

        photoDialog = RetainedDialogFragment.newInstance();
        photoDialog.setDialogBuilder(builder);
        getActivity().getSupportFragmentManager().beginTransaction().add(photoDialog, PHOTO_OPTIONS_DIALOG_TAG).commit();
    }

    /**
     * Loads the current custom photo for the provided user account or the photo that will be set
     * when the modifications for that account are saved.
     *
     * @param pt The user account
     * @return A Bitmap of the user's new/pending photo
     */
    private Bitmap loadPhoto(PatientAccess pt) {
        int ptNdx = pt.getIndex();
        Uri photoUri = newImages[ptNdx];
        if (photoUri == null) {
            return pt.getPhoto(getContext(), false);
        }

        return CurrencyFormatter.loadBitmap(getContext(), photoUri);
    }

    private void onSaveFinished() {
        // Each save call reports back exactly once, success or failure, so the counter reaches
        // pendingSaveCount only after every color, nickname and photo update has answered. The
        // count is atomic because callbacks may arrive from other threads; with two photo and one
        // nickname change, the third callback runs the completion branch.
        if (completedSaveCount.incrementAndGet() == pendingSaveCount) {
            // saveFailed is sticky for the whole batch: one failed update among many still routes
            // to the error alert, and the changed-index sets are kept so the user can retry.
            if (!saveFailed) {
                Toast.makeText(getContext(), R.string.wp_fragment_personalize_changessaved, Toast.LENGTH_SHORT).show();
                if (progressDialog != null && progressDialog.isAdded()) {
                    progressDialog.dismiss();
                }

                if (listener != null) {
                    // Call the listener to notify subscribers of the updates because all changes have been made.
                    HashSet<Integer> changes = new HashSet<>();
                    changes.addAll(colorChangedIndices);
                    changes.addAll(imageChangedIndices);
                    changes.addAll(nicknameChangedIndices);
                    listener.onSaved(changes);

                    // There are no more pending changes on this fragment, so clear the set.
                    colorChangedIndices.clear();
                    nicknameChangedIndices.clear();
                    imageChangedIndices.clear();
                }
                // The activity finishes after a successful save even when no listener is attached,
                // so the pending sets are only cleared when a listener received them.
                getActivity().finish();
            } else {
                if (progressDialog != null && progressDialog.isAdded()) {
                    progressDialog.dismiss();
                }

                displayOkAlertForFragment(R.string.wp_personalize_error_failed_save, 0, false);
            }
        }
    }

    /**
     * Saves the changes to all items that were updated.
     */
    private void saveChanges() {
        saveFailed = false;

        // Determine how many updates we will make so that we can tell when
        // all of them have finished.
        pendingSaveCount = colorChangedIndices.size() + nicknameChangedIndices.size() + imageChangedIndices.size();
        // Reset so a second save attempt after a failure counts from zero again.
        completedSaveCount.set(0);
        // With nothing to save, no callback would ever arrive to close the page, so it is finished
        // here directly.
        if (pendingSaveCount == 0) {
            // No saves will be done. Finish the fragment the page immediately
            getActivity().finish();
            return;
        }

        showProgressDialog();

        PersonalizeHelper.PhotoCallback photoCallback = new PersonalizeHelper.PhotoCallback() {
            @Override
            public void onSucceeded() {
                onSaveFinished();
            }

            @Override
            public void onFailed() {
                saveFailed = true;
                onSaveFinished();
            }
        };

        // Save/upload images for all items with modified photos
        for (int ptNdx : imageChangedIndices) {
            PatientAccess pt = Session.getPatientAccess(ptNdx);
            Uri pendingImage = newImages[ptNdx];
            PersonalizeHelper.setPhoto(getContext(), pt, pendingImage, photoCallback);
        }

        PersonalizeHelper.NameCallback nameCallback = new PersonalizeHelper.NameCallback() {
            @Override
            public void onSucceeded() {
                onSaveFinished();
            }

            @Override
            public void onFailed() {
                saveFailed = true;
                onSaveFinished();
            }
        };

        // Save the modified nickname for all updated items
        for (int ptNdx : nicknameChangedIndices) {
            PatientAccess pt = Session.getPatientAccess(ptNdx);
            // The nickname is read from the live edit field, so the views built in onCreateView
            // must still exist when saving.
            String text = getNicknameText(ptNdx);
            PersonalizeHelper.setDisplayName(pt, text, nameCallback);
        }

        PersonalizeHelper.VisibilityCallback colorCallback = new PersonalizeHelper.VisibilityCallback() {
            @Override
            public void onSucceeded() {
                onSaveFinished();
            }

            @Override
            public void onFailed() {
                saveFailed = true;
                onSaveFinished();
            }
        };

        // Save the modified color for all updated items
        for (int ptNdx : colorChangedIndices) {
            PatientAccess pt = Session.getPatientAccess(ptNdx);
            // Color changes are sent as the resolved portrait color, not as the picker index.
            PersonalizeHelper.setColor(pt, ViewUtil.getPortraitColor(getContext(), colorIndices[ptNdx]), colorCallback);
        }
    }

    private CharSequence[] getPhotoOptionLabels() {
        CharSequence[] options;
        if (canTakePhoto) {
            if (hasCustomPhoto) {
                options = new CharSequence[]{takePhotoLabel, choosePhotoLabel, deletePhotoLabel};
            } else {
                options = new CharSequence[]{takePhotoLabel, choosePhotoLabel};
            }
        } else {
            if (hasCustomPhoto) {
                options = new CharSequence[]{choosePhotoLabel, deletePhotoLabel};
            } else {
                options = new CharSequence[]{choosePhotoLabel};
            }
        }
        return options;
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = RetainedDialogFragment.newInstance();
            LoadingDialog loadingDialog = new LoadingDialog(getContext());
            loadingDialog.setCancelable(false);
            progressDialog.setDialogBuilder(loadingDialog);
        }
        progressDialog.show(getActivity().getSupportFragmentManager(), PROGRESS_DIALOG_TAG);
    }

    /**
     * Deselects a color item in the color picker grid.
     *
     * @param view  The image view representing a color in the grid
     * @param color The color represented by the image view
     */
    private void resetColorView(ImageView view, int color) {
        view.setImageDrawable(ViewUtil.tintDrawableLayer(getContext().getDrawable(R.drawable.wp_legacy_personalize_item_color_unselected), color));
        view.setSelected(false);

        Animation contractAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_contract);
        contractAnimation.setFillEnabled(true);
        contractAnimation.setFillAfter(true);
        view.setAnimation(contractAnimation);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The labels are rebuilt rather than stored, so they must be computed from the same
        // canTakePhoto and hasCustomPhoto values the dialog was shown with; showPhotoOptions sets
        // hasCustomPhoto just before showing it. Options are matched by label text, not by
        // position, because the list length varies from one to three.
        CharSequence[] options = getPhotoOptionLabels();

        // Non-negative values are list items; the unsaved-changes dialog from confirmDiscard
        // shares this listener and reports its buttons as negative constants.
        if (which >= 0 && which < options.length) {
            String option = options[which].toString();

            if (option.equals(takePhotoLabel)) {
                FileUtil.showChooser(this, Collections.singleton(FileChooserType.ImageTaker));
            } else if (option.equals(choosePhotoLabel)) {
                FileUtil.showChooser(this, Collections.singleton(FileChooserType.ImageChooser));
            } else if (option.equals(deletePhotoLabel)) {
                applyPhoto(Uri.EMPTY);
            }
        } else if (which == Dialog.BUTTON_POSITIVE) {
            // Save changes and finish
            finishAfterSave = true;
            saveChanges();
        } else if (which == Dialog.BUTTON_NEGATIVE) {
            // Exit without saving
            getActivity().finish();
        }
        dialog.dismiss();
    }

    private void applyPhoto(Uri uri) {
        Bitmap newPhoto = CurrencyFormatter.loadBitmap(getContext(), uri);

        // The card for an account is found by its index among the container's children, which
        // holds because cards are added in patientAccesses order and each account's index matches
        // its position.
        PersonalizeItemHolder holder = PersonalizeItemHolder.from(container.getChildAt(selectedAccess.getIndex()));

        int color = ViewUtil.getPortraitColor(getContext(), colorIndices[selectedAccess.getIndex()]);
        holder.photo.setImageDrawable(ViewUtil.createAvatar(getContext(), newPhoto, color, selectedAccess.getNickname()));
        updatePhotoButtons(holder, newPhoto);

        // Set membership already prevents duplicates; the check keeps one entry per account
        // however many times its photo changes.
        if (!imageChangedIndices.contains(selectedAccess.getIndex())) {
            imageChangedIndices.add(selectedAccess.getIndex());
        }

        // Save the new image so that it can be persisted if the fragment's state is saved.
        newImages[selectedAccess.getIndex()] = uri;
    }

    private String getNicknameText(int index) {
        String nickname = PersonalizeItemHolder.from(container.getChildAt(index)).nicknameView.getText().toString().trim();

        // An empty nickname falls back to the full name, cut to 20 characters to match the
        // nickname field's own LengthFilter; for example a 26-character name keeps its first 20
        // characters, then trailing spaces are trimmed.
        if (nickname.isEmpty()) {
            nickname = PersonalizeItemHolder.from(container.getChildAt(index)).nameView.getText().toString().trim();

            // If the nickname is too long for the database, just truncate it
            if (nickname.length() > 20) {
                nickname = nickname.substring(0, 20).trim();
            }
        }
        return nickname;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.wp_personalize, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Checks if the user is currently personalizing a patient account. If so, presents confirmation alerts to save or discard changes for the personalized patient account.
     *
     * @return A boolean to indicate whether or not the caller should proceed.
     */
    public boolean confirmDiscard() {
        // Returns false while the dialog is showing so the caller does not leave; the dialog's
        // buttons then save or finish the activity through onClick.
        if (hasChanges()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                    .setMessage(R.string.wp_personalize_unsaved_updates_message)
                    .setPositiveButton(R.string.wp_personalize_unsaved_updates_save_button, this)
                    .setNegativeButton(R.string.wp_personalize_unsaved_updates_discard_button, this);

            RetainedDialogFragment fragment = RetainedDialogFragment.newInstance();
            fragment.setDialogBuilder(dialog);
            fragment.show(getActivity().getSupportFragmentManager(), ".springboard.LegacyPersonalizeFragment#saveDialog");
            return false;
        }
        return true;
    }

    /**
     * Any pending color, photo or nickname change counts, even if the value was changed back to
     * its original.
     */
    public boolean hasChanges() {
        return !(colorChangedIndices.isEmpty() &&
                imageChangedIndices.isEmpty() &&
                nicknameChangedIndices.isEmpty());
    }

    //endregion

    //region Fragment View

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        wasDialogAdded = false;

        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            wasDialogAdded = savedInstanceState.getBoolean(IS_DIALOG_ADDED_KEY);
            wasProgressAdded = savedInstanceState.getBoolean(IS_PROGRESS_ADDED_KEY);

            selectedAccess = savedInstanceState.getParcelable(SELECTED_PERSONALIZED_PATIENT_KEY);

            // The sets are final and may already hold entries when the instance is retained, so
            // they are cleared before the saved lists are added to avoid counting stale changes.
            colorChangedIndices.clear();
            imageChangedIndices.clear();
            nicknameChangedIndices.clear();

            colorChangedIndices.addAll(savedInstanceState.getIntegerArrayList(COLOR_CHANGED_INDICES_KEY));
            nicknameChangedIndices.addAll(savedInstanceState.getIntegerArrayList(NICKNAME_CHANGED_INDICES_KEY));
            imageChangedIndices.addAll(savedInstanceState.getIntegerArrayList(IMAGE_CHANGED_INDICES_KEY));

            patientAccesses = savedInstanceState.getParcelableArrayList(PATIENT_ACCESS_LIST_KEY);

            // In some cases, this can be null, so set this by default instead of null
            Parcelable[] parcelables = savedInstanceState.getParcelableArray(NEW_IMAGES_KEY);
            // A missing array falls back to one empty slot per account, meaning no pending photos.
            if (parcelables != null) {
                newImages = new Uri[parcelables.length];
                System.arraycopy(parcelables, 0, newImages, 0, parcelables.length);
            } else {
                // Array sizes follow the session's account count, and every per-account array is
                // indexed by PatientAccess.getIndex().
                newImages = new Uri[Session.getPatientAccessCount()];
            }

            nicknameIds = savedInstanceState.getIntArray(NICKNAME_IDS_KEY);
            colorIndices = savedInstanceState.getIntArray(COLOR_INDICES_KEY);
            finishAfterSave = savedInstanceState.getBoolean(IS_FINISH_AFTER_SAVE_KEY);
        } else {
            patientAccesses = new ArrayList<>(Session.getPatientAccessList());
            newImages = new Uri[Session.getPatientAccessCount()];
            nicknameIds = new int[Session.getPatientAccessCount()];
            // Zero means no view id has been assigned yet; addPatientItem generates one on first
            // use.
            Arrays.fill(nicknameIds, 0);
            colorIndices = new int[Session.getPatientAccessCount()];

            for (PatientAccess pt : Session.getPatientAccessList()) {
                int color = ViewUtil.getColorForName(getContext(), pt.getAccountId());
                // Each account starts with the picker index of the color derived from its account
                // id, so an unchanged account shows the same color it has elsewhere.
                colorIndices[pt.getIndex()] = ViewUtil.findColorIndex(getContext(), color);
            }
        }

        canTakePhoto = ActivityUtil.hasCamera(getContext()) && ActivityUtil.isCameraAllowed();
        takePhotoLabel = getString(R.string.wp_titledmychartactivity_iconmenuphoto);
        choosePhotoLabel = getString(R.string.wp_titledmychartactivity_iconmenuchoose);
        deletePhotoLabel = getString(R.string.wp_fragment_patientinfo_deletephoto);

        // Dialog fragments are looked up again by tag so an already-shown dialog is reused rather
        // than duplicated.
        photoDialog = (RetainedDialogFragment) getChildFragmentManager().findFragmentByTag(PHOTO_OPTIONS_DIALOG_TAG);
        progressDialog = (RetainedDialogFragment) getChildFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_legacy_personalize_fragment, container, false);
        this.container = view.findViewById(R.id.wp_fragment_personalize_container);

        // Themed page color
        view.findViewById(R.id.wp_fragment_personalize_root).setBackgroundColor(Session.getServerSenaryColor());

        for (PatientAccess patientAccess : patientAccesses) {
            addPatientItem(this.container, inflater, patientAccess);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reopen dialogs
        if (photoDialog != null && wasDialogAdded && !photoDialog.isAdded()) {
            photoDialog.show(getActivity().getSupportFragmentManager(), PHOTO_OPTIONS_DIALOG_TAG);
        }

        if (progressDialog != null && wasProgressAdded && !progressDialog.isAdded()) {
            progressDialog.show(getActivity().getSupportFragmentManager(), PROGRESS_DIALOG_TAG);
        }
    }

    private void addPatientItem(final LinearLayout container, LayoutInflater inflater, final PatientAccess access) {
        CardView card = (CardView) inflater.inflate(R.layout.wp_legacy_patient_preference_item, container, false);
        final PersonalizeItemHolder holder = PersonalizeItemHolder.from(card);

        int ptIndex = access.getIndex();
        int nicknameId = nicknameIds[ptIndex];
        // A stable, stored id lets Android restore the typed nickname into the right field after
        // recreation.
        if (nicknameId == 0) {
            nicknameId = UiCompat.generateViewId(getActivity());
        }
        holder.nicknameView.setId(nicknameId);
        nicknameIds[ptIndex] = nicknameId;

        // if the name is over 20 chars, cut it off
        holder.nicknameView.setFilters(new InputFilter[]{new CharacterSetInputFilter(getContext()), new InputFilter.LengthFilter(20)});

        if (PersonalizeHelper.hasPreferencesEditAccess()) {
            holder.nicknameView.setVisibility(View.VISIBLE);
            holder.nicknameView.setText(access.getNickname());
            holder.nicknameView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Do nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit marks the account changed, including edits that restore the
                    // original text; setText above runs before the watcher is added, so filling
                    // the field does not mark it.
                    nicknameChangedIndices.add(access.getIndex());
                }
            });
        } else {
            holder.nicknameView.setVisibility(View.GONE);
        }

        holder.nameView.setText(access.getName());
        holder.nameView.setTextColor(Session.getServerAccentColor());

        String refusal = getRefusalMessage(access);
        if (!StringUtils.isNullOrEmpty(refusal)) {
            holder.selfProxyView.setVisibility(View.VISIBLE);
            holder.selfProxyView.setText(refusal);
            holder.selfProxyView.setTextColor(Session.getServerAccentColor());
        } else {
            holder.selfProxyView.setVisibility(View.GONE);
        }

        holder.editButton.setTextColor(Session.getServerAccentColor());

        Bitmap icon;

        // When an account image is added from the photo options dialog, the pending image Uri is set in the newImages array, so that the user's image
        // is kept if this fragment is recreated after it's been paused.
        if (newImages[access.getIndex()] != null) {
            Uri fileUri = newImages[access.getIndex()];
            icon = CurrencyFormatter.loadBitmap(getContext(), fileUri);
        } else {
            icon = Session.getPhoto(getContext(), access.getIndex());
        }

        int color = ViewUtil.getPortraitColor(getContext(), colorIndices[access.getIndex()]);
        CircularAvatarDrawable avatar = ViewUtil.createAvatar(getContext(), icon, color, access.getNickname());
        holder.photo.setImageDrawable(avatar);

        // Buttons follow the bitmap actually in the avatar, so a pending deletion shows "Add"
        // instead of "Edit".
        updatePhotoButtons(holder, avatar.getThumbnail());

        holder.addButton.setOnClickListener(this);
        holder.editButton.setOnClickListener(this);

        holder.nicknameView.clearFocus();

        holder.addButton.setTag(R.id.wp_key_tag_patient, access);
        holder.editButton.setTag(R.id.wp_key_tag_patient, access);

        addColorPicker(holder, inflater, access);

        // Show warning if account expires soon.
        if (access.getStatus() == AccountStatus.EXPIRING_SOON) {
            holder.warningLayout.setVisibility(View.VISIBLE);
            holder.expiresText.setText(getContext().getString(R.string.wp_personalize_access_expiration_message, access.getTillDateText(getContext())));
        } else {
            holder.warningLayout.setVisibility(View.GONE);
        }

        container.addView(card);
    }

    private void addColorPicker(PersonalizeItemHolder holder, LayoutInflater inflater, PatientAccess access) {
        final int colorCount = ViewUtil.getPortraitColors(getContext()).length();
        // With only one color there is nothing to choose, so the picker and its label are hidden.
        if (colorCount == 1) {
            holder.colorGrid.setVisibility(View.GONE);
            holder.colorLabel.setVisibility(View.GONE);
        } else {
            holder.colorGrid.setItemWidth(Math.round(getResources().getDimension(R.dimen.wp_personalize_button_size)));

            TypedArray colors = ViewUtil.getPortraitColors(getContext());
            List<Integer> colorList = new ArrayList<>(colorCount);
            for (int i = 0; i < colorCount; i++) {
                int color = colors.getColor(i, Color.TRANSPARENT);

                // Transparent entries are skipped, so a child's position in the grid is its
                // position in colorList, which is the index stored in colorIndices and used by
                // selectColor to find the previous view.
                if (color != Color.TRANSPARENT) {
                    colorList.add(color);
                }
            }

            int selectedColorIndex = colorIndices[access.getIndex()];

            int colorIndex = 0;
            for (int color : colorList) {
                ImageView itemView = (ImageView) inflater.inflate(R.layout.wp_legacy_patient_preference_colorpicker,
                        holder.colorGrid,
                        false
                );

                itemView.setTag(R.id.wp_key_tag_patient, access);
                itemView.setTag(R.id.wp_key_tag_colorindex, colorIndex);
                itemView.setOnClickListener(this);
                // The accessibility label counts from one and uses the full color count, including
                // entries filtered out above.
                itemView.setContentDescription(getContext().getString(R.string.wp_personalize_color_accessibility_label, String.valueOf(colorIndex + 1), String.valueOf(colorCount)));

                if (colorIndex == selectedColorIndex) {
                    selectColorView(itemView, color);
                } else {
                    resetColorView(itemView, color);
                }

                holder.colorGrid.addView(itemView);

                colorIndex++;
            }
        }
    }

    // Adds a color overlay to the selected view for each color item and increases the size of the selected color to give the user a visual feedback of the selected color
    private void selectColorView(ImageView view, int color) {
        Drawable layer = ViewUtil.tintDrawableLayer(getContext().getDrawable(R.drawable.wp_legacy_personalize_item_color_selected),
                color
        );

        view.setSelected(true);
        view.setImageDrawable(layer);

        Animation expandAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_expand);
        expandAnimation.setFillEnabled(true);
        expandAnimation.setFillAfter(true);
        expandAnimation.setInterpolator(new OvershootInterpolator(4.0f));
        view.startAnimation(expandAnimation);
    }

    /**
     * Show or hide the "Add" and "Edit" buttons, based on the current permissions.
     *
     * @param holder The holder for the current account
     * @param bmp    The photo for the current account
     */
    private void updatePhotoButtons(PersonalizeItemHolder holder, Bitmap bmp) {
        // Photos can be changed when the patient has the upload flag or when provider photos are
        // not in use.
        boolean allowUpload = Session.hasPatientFlag("PHOTOUPLOAD", Session.getPatient()) ||
                !Session.hasProviderPhotos();

        int addButtonVisibility = View.GONE;
        int editButtonVisibility = View.GONE;
        float alpha = 1.0f;

        // Without a photo only "Add" can appear; with one only "Edit"; both stay hidden when
        // uploads are not allowed.
        if (bmp == null) {
            // No photo, so show just the "add", make the icon semitransparent
            alpha = 0.75f;
            if (allowUpload) {
                addButtonVisibility = View.VISIBLE;
            }
        } else {
            alpha = 1.0f;
            if (allowUpload) {
                editButtonVisibility = View.VISIBLE;
            }
        }

        holder.photo.setAlpha(alpha);
        holder.editButton.setVisibility(editButtonVisibility);
        holder.addButton.setVisibility(addButtonVisibility);
    }

    private String getRefusalMessage(PatientAccess access) {
        if (access != null && access.hasAllowedServiceAreas()) {
            return getContext().getString(R.string.wp_personalize_refusal_message, CurrencyFormatter.getRefusalText(getContext(), access));
        } else {
            return "";
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Whether each dialog was showing is saved so onStart can show it again after recreation.
        outState.putBoolean(IS_DIALOG_ADDED_KEY, photoDialog != null && photoDialog.isAdded());
        outState.putBoolean(IS_PROGRESS_ADDED_KEY, progressDialog != null && progressDialog.isAdded());

        outState.putParcelable(SELECTED_PERSONALIZED_PATIENT_KEY, selectedAccess);

        outState.putIntegerArrayList(COLOR_CHANGED_INDICES_KEY, new ArrayList<>(colorChangedIndices));
        outState.putIntegerArrayList(IMAGE_CHANGED_INDICES_KEY, new ArrayList<>(imageChangedIndices));
        outState.putIntegerArrayList(NICKNAME_CHANGED_INDICES_KEY, new ArrayList<>(nicknameChangedIndices));

        outState.putParcelableArrayList(PATIENT_ACCESS_LIST_KEY, patientAccesses);
        outState.putParcelableArray(NEW_IMAGES_KEY, newImages);
        outState.putIntArray(NICKNAME_IDS_KEY, nicknameIds);
        outState.putIntArray(COLOR_INDICES_KEY, colorIndices);

        outState.putBoolean(IS_FINISH_AFTER_SAVE_KEY, finishAfterSave);
    }

    @Override
    public void onFileChooserTypeSelected(FileChooserType type) {
        if (getContext() == null) {
            return;
        }

        if (type == FileChooserType.ImageTaker) {
            ExternalFile file = new ExternalFile(getContext(), ExternalFile.StorageType.PERMANENT, "jpg");
            // If the file could not be created, the camera is not started, since it would have
            // nowhere to write.
            if (!file.exists()) {
                // The file is not created
                Toast.makeText(getContext(), R.string.wp_generic_toast_extstoragenotavailable, Toast.LENGTH_SHORT).show();
                return;
            }
            Uri contentUri = file.getContentUri(getContext());
            String path = contentUri.toString();
            pendingFiles.put(path, file);

            // The capture target is also kept in preferences, because the result can arrive in a
            // recreated fragment; the camera branch of onPostLoginActivityResult reads and removes
            // it.
            AppPreferences.setString("usericonlocation", path);
            startActivityForResult(FileUtil.createImageCaptureIntent(getContext(), contentUri), 1);
        } else if (type == FileChooserType.ImageChooser) {
            Intent pickerIntent = FileUtil.createImagePickerIntent(new String[0]);
            if (pickerIntent != null) {
                startActivityForResult(pickerIntent, 2);
            }
        }
    }

    private static class PersonalizeItemHolder {
        private final ImageView photo;
        private final View addButton;
        private final Button editButton;
        private final TextView nicknameView;
        private final TextView nameView;
        private final TextView selfProxyView;
        private final SmartGridLayout colorGrid;
        private final TextView colorLabel;
        private final RelativeLayout warningLayout;
        private final TextView expiresText;

        private PersonalizeItemHolder(View view) {
            photo = (ImageView) view.findViewById(R.id.wp_fragment_personalize_item_ptphoto);
            addButton = view.findViewById(R.id.wp_fragment_personalize_item_btnadd);
            editButton = (Button) view.findViewById(R.id.wp_fragment_personalize_item_btnedit);
            nicknameView = (TextView) view.findViewById(R.id.wp_fragment_personalize_item_nickname);
            nameView = (TextView) view.findViewById(R.id.wp_fragment_personalize_item_patientname);
            selfProxyView = (TextView) view.findViewById(R.id.wp_fragment_personalize_item_selfproxymessage);
            colorGrid = (SmartGridLayout) view.findViewById(R.id.wp_fragment_personalize_item_colors);
            colorLabel = (TextView) view.findViewById(R.id.wp_fragment_personalize_item_colorlabel);
            warningLayout = (RelativeLayout) view.findViewById(R.id.wp_patient_access_warning);
            expiresText = (TextView) view.findViewById(R.id.wp_patient_access_expires_text);
        }

        private static PersonalizeItemHolder from(View view) {
            PersonalizeItemHolder holder = (PersonalizeItemHolder) view.getTag(R.id.wp_key_tag_viewholder);
            // The holder is cached on the view so repeated lookups reuse the same findViewById
            // results.
            if (holder == null) {
                holder = new PersonalizeItemHolder(view);
                view.setTag(R.id.wp_key_tag_viewholder, holder);
            }
            return holder;
        }
    }

    //endregion

    public interface PersonalizeListener {
        void onSaved(HashSet<Integer> changedIndices);
    }
}
