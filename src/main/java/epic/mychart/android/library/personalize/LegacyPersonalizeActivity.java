/*
 * Hosts a PersonalizeFragment and turns its saves into an activity result that lists the changed
 * account indexes. onCreate reuses the fragment the fragment manager restored under its tag, or
 * creates a new one, and displayData attaches it when loadData runs. Each onSaved call merges its
 * indexes into changedIndexes and replaces the result intent, so the caller receives every index
 * saved while this activity lived. While the fragment is attached, a back press goes through its
 * confirmDiscard.
 */
package epic.mychart.android.library.personalize;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.HashSet;

public class LegacyPersonalizeActivity extends TitledMyChartActivity implements PersonalizeFragment.PersonalizeListener {
    /**
     * Sized from the patient access count; as a set it drops indexes reported by more than one
     * save.
     */
    private HashSet<Integer> changedIndexes = new HashSet<>(Session.getPatientAccessCount());
    private PersonalizeFragment personalizeFragment;

    public static Intent newIntent(Context context) {
        return new Intent(context, LegacyPersonalizeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //restore loaded fragment if we have one
        if(personalizeFragment == null) {
            // After recreation the fragment manager brings the fragment back under this tag, so it
            // is reused instead of creating a second one.
            personalizeFragment = (PersonalizeFragment) getSupportFragmentManager().findFragmentByTag(".springboard.WPPersonalizeActivity#_personalizeFragment");
        }

        //load personalizeFragment if there isn't already one
        if(personalizeFragment == null) {
            personalizeFragment = PersonalizeFragment.newInstance();
        }
    }

    @Override
    public void onBackPressed() {
        // Before the fragment is attached, back behaves as usual.
        if(personalizeFragment != null && personalizeFragment.isAdded()) {
            //confirm discard if there's unsaved changes when user clicks back
            if(personalizeFragment.confirmDiscard()) {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void setupViews() {
        setTitle(getString(R.string.wp_personalize_title));
    }

    @Override
    protected void displayData() {
        // The isAdded check stops a restored fragment from being added a second time.
        if(!personalizeFragment.isAdded()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.wp_personalize_root, personalizeFragment, ".springboard.WPPersonalizeActivity#_personalizeFragment")
                    .commit();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_legacy_personalize_activity;
    }

    protected boolean acceptsResult(Object o) {
        return false;
    }

    @Override
    public void onSaved(HashSet<Integer> changedIndexes){
        // For example, saving {0} and then {2} gives a result holding 0 and 2; the list order
        // follows the HashSet, which has no set order.
        this.changedIndexes.addAll(changedIndexes);
        Intent ret = new Intent();
        // The caller reads the indexes back under this key.
        ret.putIntegerArrayListExtra(".springboard.LegacyPersonalizeFragment#changedPtNdxs", new ArrayList<>(this.changedIndexes));
        setResult(RESULT_OK, ret);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // No state to restore
    }

    @Override
    protected void saveState(Bundle outState) {
        // No state to save
    }

    @Override
    protected void loadData() {
        // The fragment loads the accounts itself once it is attached.
        displayData();
    }

    @Override
    protected boolean isDataLoaded() {
        return true;
    }

    @Override
    protected boolean isLoadingData() {
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected boolean restoreRetainedData(Object data) {
        // The fragment is kept by the fragment manager.
        return false;
    }

    protected void onStartHook() {}

    protected void onStopHook() {}

    protected boolean shouldShowMenu() {
        return false;
    }

    protected boolean hasUnsavedChanges() {
        // Reports no unsaved changes while the fragment is not attached.
        return (personalizeFragment != null && personalizeFragment.isAdded() ? personalizeFragment.hasChanges() : false);
    }

    protected void showUnsavedChangesDialog() {
        // Passes 0 as the title resource; the positive button logs out, and the "go back" button
        // and dismissal do nothing.
        DialogHelper.showYesNoDialogFromResIds(this,
                0,
                R.string.wp_personalize_unsaved_updates_message,
                R.string.wp_titledmychartactivity_logout,
                R.string.wp_generic_goback,
                new DialogHelper.YesNoListener(){

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                logout();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {}

            @Override
            public void onDismiss(DialogInterface dialog) {}
        });
    }

    protected boolean isLogoutAllowed() {
        return false;
    }

    protected boolean isLoadingVisible() {
        return false;
    }

    protected boolean isTitleBarVisible() {
        return false;
    }

    protected Object getFooterData() {
        return null;
    }
}
