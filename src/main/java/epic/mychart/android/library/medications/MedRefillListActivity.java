package epic.mychart.android.library.medications;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that contains a list of medications that can 
 * be refilled, and handles populating the medication data in the view.
 */
public class MedRefillListActivity extends TitledMyChartActivity implements AdapterView.OnItemClickListener {
	/**
	 * Key for selection flags saved by list position; restoreState applies them to the same
	 * positions.
	 */
	private final String selectedListKey = "ParcelSelectedList";
	private ArrayList<MedicationForRefill> refills;
	private Medication selectedMedication;
	private CustomButton nextButton;
	private boolean commentsEnabled;

	@Override
	protected int getLayoutId() {
		return R.layout.wp_med_refill_list;
	}

	@Override
	protected boolean restoreRetainedData(Object data) {
		return false;
	}

	@Override
	protected void loadData() { }

	@Override
	protected void displayData() { }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Unwrap the selected medication if provided.
		Bundle args = getIntent().getExtras();
		if (args != null) {
			// Stays null without extras; then no medication is moved to the front or preselected.
			selectedMedication = args.getParcelable("SelectMedication");
		}
		
		// Rebuilt from Session on every creation, so saved selections only line up if Session
		// returns the same refillable medications in the same order.
		List<Medication> currentMeds = Session.getMedications();
		refills = new ArrayList<>(currentMeds.size());
		
		// Determine whether comments are enabled.
		commentsEnabled = Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.MED_LEVEL_COMMENTS);

		// Populate the list of refillable medications.
		for (Medication med : currentMeds) {
			if (med.isRefillable()) {
				MedicationForRefill medForRefill = new MedicationForRefill(med, this);

				// If we're tracking a selected medication, add it to the front of the list.
				if (selectedMedication != null && selectedMedication.equals(med)) {
					medForRefill.setSelected(true);
					refills.add(0, medForRefill);
				}
				else {
					refills.add(medForRefill);
				}
			}
		}
		
		// If we only have one refillable medication, set it as selected.
		if (refills.size() == 1) {
			// A single refillable medication is always selected, even if it is not the one
			// requested.
			refills.get(0).setSelected(true);
			if (!commentsEnabled) {
				// If comments are disabled, and we only have one selected medication, continue automatically.
				submitSelectedRefills();
			}
		}
	}

	@Override
	protected boolean isLoadingData() {
		return false;
	}

	@Override
	protected boolean isDataLoaded() {
		return false;
	}

	@Override
	protected Object getRetainedData() {
		return null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The checkbox is toggled first and the model follows its new state.
		CheckBox cb = (CheckBox) view.findViewById(R.id.medicationrefillrow_selectCheckBox);
		cb.toggle();

		TextView commentButton = (TextView) view.findViewById(R.id.medicationrefillrow_addCommentButton);
		TextView enteredComment = (TextView) view.findViewById(R.id.medicationrefillrow_enteredCommentText);
		
		// Filter the current selection status through to the data model.
		MedicationForRefill refill = refills.get(position);
		if (refill != null) {
			if (cb.isChecked()) {
				refill.setSelected(true);
				setNextButtonEnabled(true);

				if (commentsEnabled) {
					commentButton.setVisibility(View.VISIBLE);
					// The entered comment appears only when this refill already has a note.
					if (!TextHelper.isNullOrEmpty(refill.getNote())) {
						enteredComment.setVisibility(View.VISIBLE);
					}
				}
				else {
					commentButton.setVisibility(View.GONE);
					enteredComment.setVisibility(View.GONE);
				}
			}
			else {
				refill.setSelected(false);

				// Enable the button as appropriate
				setNextButtonEnabled(hasSelectedRefill());

				commentButton.setVisibility(View.GONE);
				enteredComment.setVisibility(View.GONE);
			}
		}
	}

	public void onNextButtonClick(View v) {
		submitSelectedRefills();
	}
	
	@Override
	protected void setupViews() {
		setTitle(BrandingStrings.getString(this, BrandingStrings.BrandingStringType.RxRefillListHeader));
		findViewById(R.id.medicationrefilllist_container).setBackgroundColor(Session.getServerSenaryColor());
		
		nextButton = (CustomButton) findViewById(R.id.medicationrefilllist_nextButton);
		
		// Set up the button handler.
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onNextButtonClick(v);
			}
			
		});
		
		// Handle an empty list.
		if (refills.size() == 0) {
			TextView emptyMsg = (TextView) findViewById(R.id.medicationrefilllist_empty);
			emptyMsg.setText(BrandingStrings.getString(this, BrandingStrings.BrandingStringType.RxRefillListEmptyMessage));
			emptyMsg.setVisibility(View.VISIBLE);
			findViewById(R.id.medicationrefilllist_list).setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
		}
		else {
			MedicationRefillAdapter adapter = new MedicationRefillAdapter(this, R.layout.wp_med_refill_row, refills);

			// Show the list and set the adapter.
			ListView listView = (ListView)findViewById(R.id.medicationrefilllist_list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);

			// Enable the button as appropriate
			setNextButtonEnabled(hasSelectedRefill());
		}
	}

	@Override
	protected void saveState(Bundle outState) {
		// Nothing is saved for an empty list.
		if (refills != null && refills.size() > 0) {
			boolean[] selectedList = new boolean[refills.size()];
			for (int i = 0; i < refills.size(); ++i) {
				selectedList[i] = refills.get(i).isSelected();
			}

			outState.putBooleanArray(selectedListKey, selectedList);
		}
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		if (refills != null && refills.size() > 0) {
			boolean[] selectedList = savedInstanceState.getBooleanArray(selectedListKey);
			// Saved flags are applied only when their count equals the current list size;
			// otherwise the selections are dropped.
			if (selectedList != null && selectedList.length == refills.size()) {
				for (int i = 0; i < selectedList.length; ++i) {
					refills.get(i).setSelected(selectedList[i]);
				}
			}
		}
	}

	private void setNextButtonEnabled(boolean enabled) {
		nextButton.setPseudoEnabled(enabled);
	}

	private boolean hasSelectedRefill() {
		for (MedicationForRefill refill : refills) {
			if (refill.isSelected()) {
				return true;
			}
		}

		return false;
	}

	// Initiates moving to the med refill screen, if an item is selected.
	private void submitSelectedRefills() {
		// commonPharmacy stays true only if every selected refill has a pharmacy with a non-empty
		// ID and all are equal. E.g. A at P1 and B at P1 give FillPharmacies [P1] and
		// CommonPharmacyID P1; A at P1 and B at P2 give [P1, P2] and no common ID; A at P1 and B
		// with no pharmacy give [P1] and no common ID.
		ArrayList<Pharmacy> fillPharmacies = new ArrayList<>(refills.size());
		ArrayList<String> itemIds = new ArrayList<>(refills.size());
		ArrayList<String> orderComments = new ArrayList<>(refills.size());
		String pharmacyId = null;
		boolean commonPharmacy = true;

		// Add the IDs of the selected refills to a list.
		for (MedicationForRefill refill : refills) {
			if (refill.isSelected()) {
				itemIds.add(refill.getMedicationId());
				// orderComments stays index-aligned with itemIds, one entry per selected refill.
				orderComments.add(refill.getNote());
				Pharmacy pharmacy = refill.getPharmacy();
				if (pharmacy != null && !StringUtils.isNullOrEmpty(pharmacy.getId())) {
					if ( fillPharmacies.isEmpty() ) {
						fillPharmacies.add( pharmacy );
						pharmacyId = pharmacy.getId();
					} else if ( !fillPharmacies.contains( pharmacy ) ) {
						fillPharmacies.add( pharmacy );
						commonPharmacy = false;
					}
				} else {
					commonPharmacy = false;
				}
			}
		}

		// Make sure we have something selected.
		if (itemIds.size() > 0) {
			// Build the intent.
			Intent intent = new Intent(this, MedRefillActivity.class);
			intent.putExtra("MedicationIDsList", itemIds);
			intent.putExtra("RefillCommentsList", orderComments);
			intent.putExtra("FillPharmacies", fillPharmacies);
			// The extra is present only when all selected refills share one pharmacy.
			if ( commonPharmacy ) {
				intent.putExtra( "CommonPharmacyID", pharmacyId );
			}

			// Start the activity.
			startActivity(intent);
		}
		else {
			// Nothing is selected. Show a message
			showMessage(getString(R.string.wp_medicationrefill_noMedsSelected));
		}
	}
}
