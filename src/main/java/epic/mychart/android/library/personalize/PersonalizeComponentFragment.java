/*
 * Shows one editable card per selectable person in the session's user context and lets the user
 * set, replace or remove each person's photo, then saves every changed person through a web
 * service. A photo change runs as a chain: the per-person options dialog records the person in
 * photoTarget, the file chooser calls back into onFileChooserTypeSelected, the picker or camera
 * result arrives in onActivityResult, and cropping (request 3) or its fallback ends in applyPhoto.
 * photoTarget and photoFile carry state across these activity round trips and are written into the
 * saved instance state so the chain can finish after recreation. Each edit invalidates the options
 * menu so the save item's enabled state is recomputed, and a back press with unsaved changes is
 * intercepted by a save-or-discard dialog.
 */
package epic.mychart.android.library.personalize;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.LoadingDialog;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ExternalAttachment;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.fragments.RetainedDialogFragment;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.CropIntentFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A fragment that allows users to set personal preferences (such as photos) for their patients.
 */
public class PersonalizeComponentFragment extends Fragment implements IComponentFragment, FileUtil.FileChooserTypeSelectionListener {

    /**
     * Set only when the attached context implements the host interface; while it is null, no title
     * is set and no dialog is shown.
     */
    private IComponentHost componentHost;
    /**
     * One entry per selectable person, in the order the user context returns them; positions here
     * are the adapter positions and the index saved for photoTarget.
     */
    private ArrayList<PersonalizedPatient> personalPreferences = new ArrayList<>();
    /**
     * Person whose photo is being changed; set when the user chooses take or select, and written
     * to by applyPhoto once the picker, camera or crop result comes back.
     */
    private PersonalizedPatient photoTarget;
    /**
     * Image being processed, either a temporary camera file or the wrapped picked URI; cropPhoto
     * and its no-crop fallback read it.
     */
    private ExternalFile photoFile;
    private RecyclerView recyclerView;

    /**
     * The user context goes into the arguments bundle under "userContext", where getUserContext
     * reads it back, so it is kept when the fragment is recreated.
     */
    public static PersonalizeComponentFragment newInstance(UserContext userContext) {
        PersonalizeComponentFragment fragment = new PersonalizeComponentFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable("userContext", userContext);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A context that is not a host leaves componentHost null instead of throwing.
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called.
        setHasOptionsMenu(true);

        // Without a user context or persons the list stays empty and the adapter shows no items.
        if (getUserContext() != null && getUserContext().getSelectablePersons() != null) {
            for (IPEPerson person : getUserContext().getSelectablePersons()) {
                PersonalizedPatient personalizedPatient = new PersonalizedPatient(getContext(), person);
                personalPreferences.add(personalizedPatient);
            }
        }

        if (savedInstanceState != null) {
            // Retrieve photoTarget.
            int index = savedInstanceState.getInt("personalPreferencesIndexUndergoingPhotoUpdate", -1);
            if (index != -1) {
                // Only the index is stored, so this relies on the list being rebuilt in the same
                // order as before recreation.
                photoTarget = personalPreferences.get(index); // Item at the same index, but in our new list.
            }

            // Retrieve photo.
            // The photo file has to survive recreation because the camera or crop result can
            // arrive after the fragment was rebuilt.
            photoFile = savedInstanceState.getParcelable("temporaryPhotoFile");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_personalize_fragment, container, false);
        recyclerView = view.findViewById(R.id.wp_recycler_view);

        updateTitle();
        applyThemeBackground(view);
        setupRecyclerView();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wp_personalize, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem saveItem = menu.findItem(R.id.wp_menu_personalize_save);
        // Recomputed each time the menu is prepared; itemCallback.onChanged invalidates the menu
        // so this runs after every edit.
        saveItem.setEnabled(hasModifiedPersons());

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Portrait gives one column, any other orientation two; see updateLayoutManager.
        updateLayoutManager(newConfig.orientation);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.wp_menu_personalize_save) {
            // Only persons whose hasChanges reports true are sent.
            savePreferences(getModifiedPersons());

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (getUserContext() != null) {
            // Permission results are handed to FileUtil with this fragment as the
            // chooser-selection listener.
            FileUtil.onRequestPermissionsResult(requestCode, permissions, grantResults, this, getUserContext());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped, and photoTarget and photoFile keep their
        // values until the next attempt.
        if (resultCode != Activity.RESULT_OK)
            return;

        // Dispatch result: 1 = image picked, 2 = image captured, 3 = image cropped.
        switch (requestCode) {
            case 1:
                // Picked image URI; setPhotoFromUri ignores a null URI.
                setPhotoFromUri(data.getData());
                break;
            case 2:
                // The camera wrote into photoFile's content URI, so there is no image in the
                // intent to read here.
                onCameraResult();
                break;
            case 3:
                // A bitmap in the "data" extra is preferred; the result URI is only the fallback
                // used by applyPhoto.
                Bitmap croppedPhoto = data.getExtras() != null ? (Bitmap) data.getExtras().getParcelable("data") : null;
                applyPhoto(croppedPhoto, data.getData());
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save index of what object is undergoing photo updated.
        if (photoTarget != null) {
            // Stores the position, not the object; onCreate maps it back into the rebuilt list.
            outState.putInt("personalPreferencesIndexUndergoingPhotoUpdate", personalPreferences.indexOf(photoTarget));
        }

        // Save reference to photo file.
        if (photoFile != null) {
            outState.putParcelable("temporaryPhotoFile", photoFile);
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Returning true consumes the back press; the dialog then either saves or finishes the
        // activity.
        if (hasModifiedPersons()) {
            showUnsavedChangesDialog();
            return true;
        }

        return false;
    }

    @Override
    public void reload() {
        // Do nothing.
    }

    @Override
    public void onPermissionDenied() {
        // Do nothing.
    }

    // Title and theme
    private void updateTitle() {
        if (componentHost != null) {
            componentHost.setComponentTitle(getString(R.string.wp_personalize_title));
        }
    }

    private void applyThemeBackground(View view) {
        // Either missing piece leaves the layout's own background in place.
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }

        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        view.setBackgroundColor(theme.getBackgroundColor());
    }

    // RecyclerView setup
    private RecyclerView.Adapter<PersonalizeViewHolder> adapter = new RecyclerView.Adapter<PersonalizeViewHolder>() {
        // Count and binding read personalPreferences directly, so after changing an entry the
        // caller must notify the adapter at that entry's index, as applyPhoto and deletePhoto do.
        @Override
        public void onBindViewHolder(@NonNull PersonalizeViewHolder holder, int position) {
            bindItemView(holder, position);
        }

        @NonNull
        @Override
        public PersonalizeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        public PersonalizeViewHolder createItemView(@NonNull ViewGroup parent, int viewType) {
            View patientItem = View.inflate(getContext(), R.layout.wp_personal_preferences_item, null);

            return new PersonalizeViewHolder(getContext(), patientItem);
        }

        public void bindItemView(@NonNull PersonalizeViewHolder holder, int position) {
            // With no context the holder is left as it was.
            if (getContext() == null) {
                return;
            }

            PersonalizedPatient personalizedPatient = personalPreferences.get(position);

            holder.bind(getContext(), personalizedPatient); // Bind the data and layout.
            // The same shared callback is set on every holder, so photo requests identify the
            // person by object rather than by position.
            holder.setListener(itemCallback);
        }

        @Override
        public int getItemCount() {
            return personalPreferences.size();
        }
    };

    private PersonalizeListener itemCallback = new PersonalizeListener() {
        @Override
        public void onPhotoRequested(PersonalizedPatient personPreference) {
            if (personPreference == null) {
                return;
            }

            showPhotoOptions(personPreference);
        }

        @Override
        public void onChanged() {
            if (getActivity() != null) {
                // Triggers onPrepareOptionsMenu, which enables or disables save from
                // hasModifiedPersons.
                getActivity().invalidateOptionsMenu();
            }
        }
    };

    private void setupRecyclerView() {
        recyclerView.setAdapter(adapter);

        // Margins
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            // Converted from dp to pixels once, when the decoration is created.
            private final int horizontalMargin = (int) UiUtil.convertDpToPixels(getContext(), 10);
            private final int verticalMargin = (int) UiUtil.convertDpToPixels(getContext(), 20);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Half of each margin goes on every side of every item, so neighbours end up a
                // full margin apart: 5dp + 5dp = 10dp horizontally and 10dp + 10dp = 20dp
                // vertically, while outer edges get only the half.
                outRect.left = horizontalMargin / 2;
                outRect.right = horizontalMargin / 2;
                outRect.bottom = verticalMargin / 2;
                outRect.top = verticalMargin / 2;
            }
        };
        recyclerView.addItemDecoration(itemDecoration);

        // Layout Manager
        if (getContext() != null) {
            // Without a context no layout manager is set here.
            int orientation = getContext().getResources().getConfiguration().orientation;
            updateLayoutManager(orientation);
        }
    }

    // Save preferences
    private void savePreferences(List<PersonalizedPatient> patientsToSave) {
        // Both callbacks dismiss the loading dialog shown just after this call starts.
        PersonalizeWebService.PersonalizeSaver.savePreferences(patientsToSave, new PersonalizeWebService.SaveCallback() {
            @Override
            public void onSuccess() {
                onSaveSucceeded();
            }

            @Override
            public void onFailure() {
                onSaveFailed();
            }
        });
        // Shown after the request is started; onSaveSucceeded and onSaveFailed each remove it.
        LoadingDialog.showForFragment(this); // Show loading screen while we process the call.
    }

    private void onSaveSucceeded() {
        LoadingDialog.dismissForFragment(this);

        // Flush the changes into our saved preferences.
        List<PersonalizedPatient> personalizedPatients = getModifiedPersons();
        // Recomputed when the response arrives; null when the fragment has lost its context, in
        // which case no person is marked saved.
        if (personalizedPatients != null) {
            for (PersonalizedPatient personalizedPatient : personalizedPatients) {
                // Makes the current values the saved baseline, so hasChanges stops reporting this
                // person.
                personalizedPatient.saveChanges();
            }
        }

        // Broadcast that the preferences were updated.
        if (getContext() != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
            Intent intent = new Intent();
            // Delivered only inside this app process through LocalBroadcastManager; receivers must
            // register this exact action string.
            intent.setAction("personalPreferencesUpdated");
            broadcastManager.sendBroadcast(intent);
        }

        // Close out.
        if (getActivity() != null) {
            // Finishes the whole host activity, not just this fragment.
            getActivity().finish();
        }
    }

    private void onSaveFailed() {
        LoadingDialog.dismissForFragment(this);

        String errorMessage = getString(R.string.wp_personalize_error_failed_save);
        ToastUtil.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();

        // Failed to save - just stay on same page so the user can try again.
    }

    // Helpers
    private UserContext getUserContext() {
        // Returns null when the fragment was created without newInstance; callers check for null
        // before use.
        if (getArguments() != null && getArguments().containsKey("userContext")) {
            return getArguments().getParcelable("userContext");
        }

        return null;
    }

    // Photo helpers and launchers
    private enum PhotoOption {
        /**
         * Declaration order has no effect on the dialog; showPhotoOptions decides which options
         * appear and in what order.
         */
        TAKE_NEW_PHOTO(R.string.wp_personalize_take_photo_button),
        SELECT_EXISTING_PHOTO(R.string.wp_personalize_select_photo_button),
        DELETE_PHOTO(R.string.wp_personalize_delete_photo_button);

        int stringResourceId;

        PhotoOption(int stringResourceId) {
            this.stringResourceId = stringResourceId;
        }

        public String getString(Context context) {
            return context.getString(stringResourceId);
        }
    }

    private void showPhotoOptions(PersonalizedPatient personalizedPerson) {
        if (getContext() == null) {
            return;
        }

        // The builder is handed to a retained dialog fragment, and the host shows that fragment
        // rather than the builder showing a dialog itself.
        RetainedDialogFragment dialogFragment = RetainedDialogFragment.newInstance();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        dialogFragment.setDialogBuilder(builder);

        List<PhotoOption> options = new ArrayList<>();

        // Create builder options
        // Cancel.
        builder.setNegativeButton(getString(R.string.wp_generic_cancel), null);

        // Take photo.
        // Only show if the device has a camera.
        if (ActivityUtil.hasCamera(getContext()) && ActivityUtil.canAccessPhotos()) {
            // Taking a photo needs both a camera and photo access; selecting needs photo access
            // only.
            options.add(PhotoOption.TAKE_NEW_PHOTO);
        }

        // Choose photo.
        if (ActivityUtil.canAccessPhotos()) {
            options.add(PhotoOption.SELECT_EXISTING_PHOTO);
        }

        // Delete photo.
        if (personalizedPerson.getPhotoStatus() == PhotoStatus.PHOTO_SET) {
            // Delete is offered only when the person currently has a photo set.
            options.add(PhotoOption.DELETE_PHOTO);
        }

        // The listener captures the same options list used to build the labels, so a tapped row
        // maps back to its option; for example, with no camera but a photo set, options are
        // [SELECT_EXISTING_PHOTO, DELETE_PHOTO] and tapping row 1 deletes.
        DialogInterface.OnClickListener clickListener = (dialog, which) -> handlePhotoOption(options, personalizedPerson, dialog, which);

        // Convert the list to an array. Need to convert string resource ids to actual strings.
        CharSequence[] optionStrings = new CharSequence[options.size()];
        for (int i = 0; i < optionStrings.length; i++)
            optionStrings[i] = options.get(i).getString(getContext());

        // Add optionStrings to builder.
        builder.setItems(optionStrings, clickListener);

        // Show dialog.
        if (componentHost != null) {
            // With no host the dialog is never shown.
            componentHost.navigateTo(dialogFragment, NavigationType.ALERT);
        }
    }

    /**
     * Given a list of options (generated from the function above) and a response code (whatever the user clicked on),
     * perform the correct action.
     */
    private void handlePhotoOption(List<PhotoOption> options, PersonalizedPatient personalizedPerson, DialogInterface dialog, int which) {
        // which is the tapped row index, valid because the rows were generated from this same
        // list.
        PhotoOption selectedOption = options.get(which);

        switch (selectedOption) {
            case TAKE_NEW_PHOTO:
                // photoTarget must be set before the chooser starts, since applyPhoto writes to it
                // when the result returns.
                photoTarget = personalizedPerson;
                FileUtil.showChooser(this, Collections.singleton(FileChooserType.ImageTaker));
                break;
            case SELECT_EXISTING_PHOTO:
                photoTarget = personalizedPerson;
                FileUtil.showChooser(this, Collections.singleton(FileChooserType.ImageChooser));
                break;
            case DELETE_PHOTO:
                // Takes effect on the person at once and does not touch photoTarget.
                deletePhoto(personalizedPerson);
                break;
        }
    }

    private void openImageChooser() {
        Intent pickerIntent = FileUtil.createImagePickerIntent(new String[0]);
        // Request code 1 routes the result to setPhotoFromUri.
        startActivityForResult(pickerIntent, 1);
    }

    /**
     * After image is picked, keep it as the current photo file and crop it.
     */
    private void setPhotoFromUri(Uri uri) {
        if (getContext() == null || uri == null) {
            return;
        }
        // Wraps the picked URI with the permanent storage type so the crop step has a file to work
        // from.
        photoFile = ExternalFile.createFromUri(getContext(), ExternalFile.StorageType.PERMANENT, uri);
        cropPhoto();
    }

    // -----------------------------------------------------------------------------------------------------------
    // Camera methods
    // -----------------------------------------------------------------------------------------------------------
    @Override
    public void onFileChooserTypeSelected(FileChooserType type) {
        // Reached after the chooser shown in handlePhotoOption; each case opens one image source.
        switch (type) {
            case ImageChooser:  //choose image
                openImageChooser();
                break;
            case ImageTaker:    //take picture
                launchCamera();
        }
    }

    /**
     * Launch the camera in order to take a new photo.
     */
    private void launchCamera() {
        if (getContext() == null) {
            return;
        }
        // A new temporary jpg is created for each capture and kept in photoFile so onCameraResult
        // can crop it.
        photoFile = new ExternalFile(getContext(), ExternalFile.StorageType.TEMPORARY, "jpg");

        // When the file does not exist, a toast reports unavailable external storage and the
        // camera is not launched.
        if (!photoFile.exists()) {
            String errorMessage = getString(R.string.wp_generic_toast_extstoragenotavailable);
            ToastUtil.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        // The camera app writes the image into this content URI; request code 2 routes the result
        // to onCameraResult.
        Uri fileContentUri = photoFile.getContentUri(getContext());
        startActivityForResult(FileUtil.createImageCaptureIntent(getContext(), fileContentUri), 2);
    }

    /**
     * Handle the image taken by the camera.
     */
    private void onCameraResult() {
        cropPhoto();
    }

    /**
     * Crops the photo that was recently selected. Creates an external attachment and launches an app for cropping.
     * If no activity can be found for cropping, just use the photo already set.
     */
    private void cropPhoto() {
        if (getContext() == null) {
            return;
        }

        ExternalAttachment extAttachment = new ExternalAttachment(getContext(), photoFile);
        extAttachment.setAttachmentType(Attachment.AttachmentType.IMAGE);

        // Asks for a 1024 by 1024 crop of photoFile; a null intent means no crop activity was
        // found.
        Intent cropIntent = CropIntentFactory.createCropIntent(getContext(), extAttachment, 1024, 1024, null, true);
        if (cropIntent == null) {
            // Without cropping, the uncropped image at photoFile's content URI becomes the photo.
            applyPhoto(null, photoFile.getContentUri(getContext()));
            return;
        }

        // Request code 3 brings the cropped image back to onActivityResult.
        startActivityForResult(cropIntent, 3);
    }

    /**
     * Set the photo on the current photoTarget.
     * Accepts a preferred bitmap and a fallback content uri.
     * If there is no preferred bitmap, we will use the fallback uri.
     */
    private void applyPhoto(Bitmap preferredBitmap, Uri fallbackUri) {
        if (getContext() == null) {
            return;
        }

        Bitmap bitmap = preferredBitmap;
        if (bitmap == null) {
            try {
                // Any exception is swallowed and leaves bitmap null, which is still passed to
                // setPhoto.
                bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), fallbackUri); // If this fails, the photo will be blank.
            } catch (Exception ex) {

            }
        }
        // Requires photoTarget to have been set by handlePhotoOption or restored in onCreate.
        photoTarget.setPhoto(bitmap);

        int index = personalPreferences.indexOf(photoTarget);
        // Only that row is re-bound.
        adapter.notifyItemChanged(index);

        // Refreshes the save menu item's enabled state.
        itemCallback.onChanged();
    }

    // Delete the photo of the given person.
    private void deletePhoto(PersonalizedPatient personalizedPerson) {
        personalizedPerson.deletePhoto();

        int index = personalPreferences.indexOf(personalizedPerson);
        adapter.notifyItemChanged(index);

        itemCallback.onChanged();
    }

    // Modified persons helpers
    /**
     * @return A list of PersonalizedPatient that have changes, or null when there is no context.
     */
    private List<PersonalizedPatient> getModifiedPersons() {
        // hasChanges needs a context, so null is returned without one; hasModifiedPersons treats
        // that as no changes.
        if (getContext() == null) {
            return null;
        }

        List<PersonalizedPatient> modifiedPersons = new ArrayList<PersonalizedPatient>();

        for (PersonalizedPatient personalizedPerson : personalPreferences) {
            if (personalizedPerson.hasChanges(getContext())) {
                modifiedPersons.add(personalizedPerson);
            }
        }

        return modifiedPersons;
    }

    private boolean hasModifiedPersons() {
        List<PersonalizedPatient> modifiedPersons = getModifiedPersons();

        if (modifiedPersons == null) {
            return false;
        }

        return getModifiedPersons().size() > 0;
    }

    // Unsaved changes
    private void showUnsavedChangesDialog() {
        String title = getString(R.string.wp_personalize_unsaved_updates_title);
        String body = getString(R.string.wp_personalize_unsaved_updates_message);

        // Alert builder.
        AlertUtil.AlertDialogFragment dialogFragment = AlertUtil.createAlert(getUserContext(), title, body);

        // Buttons
        dialogFragment.setPositiveButton(getString(R.string.wp_personalize_unsaved_updates_save_button), (dialog, which) -> {
            // Same path as the menu save: the activity finishes on success and stays open on
            // failure.
            onUnsavedSaveClicked(dialog, which);
        });
        dialogFragment.setNegativeButton(getString(R.string.wp_personalize_unsaved_updates_discard_button), (dialog, which) -> {
            // Finishes without saving, so pending person changes are dropped.
            onUnsavedDiscardClicked(dialog, which);
        });

        // Show dialog.
        if (componentHost != null) {
            componentHost.navigateTo(dialogFragment, NavigationType.ALERT);
        }
    }

    /**
     * User has clicked 'Save', the positive button, on the unsaved changes dialog.
     */
    private void onUnsavedSaveClicked(DialogInterface dialog, int which) {
        // Save changes.
        savePreferences(getModifiedPersons());
    }

    /**
     * User has clicked 'Discard', the negative button, on the unsaved changes dialog.
     */
    private void onUnsavedDiscardClicked(DialogInterface dialog, int which) {
        // Close out.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }


    private void updateLayoutManager(int orientation) {
        int columnCount;

        switch (orientation) {
            // A phone held upright uses one column; rotated to landscape it uses two, and
            // ORIENTATION_UNDEFINED or any other value also falls to two.
            case Configuration.ORIENTATION_PORTRAIT:
                columnCount = 1;
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
            default:
                columnCount = 2;
        }

        // A new manager is set on each call, replacing the previous one.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
    }
}
