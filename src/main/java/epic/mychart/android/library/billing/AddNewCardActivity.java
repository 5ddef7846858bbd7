/*
 * Collects a new payment card from the user and hands it back to the calling screen as a
 * CreditCard stored under the result extra "newCard" with RESULT_OK. onCreate reads three extras:
 * the allowed card brands, whether saving is allowed, and whether to ask for a CVV. setupViews and
 * setListeners read those fields to build the month and year spinners, the optional CVV and
 * save-card rows, and the listeners. Every edit or selection re-runs the silent validators through
 * isFormValid to update the add button. The add button re-runs the validators with error display
 * before building the card. A TextWatcher on the card number keeps it in dash-separated groups of
 * four digits.
 */
package epic.mychart.android.library.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.utilities.FormValidator;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Activity for entering new credit card details. */
public class AddNewCardActivity extends TitledMyChartActivity
{
	//region Private fields
	private EditText cardNumberEditText;
	private CheckBox saveCardCheckBox;
	private EditText cardHolderNameEditText;
	private EditText cvvEditText;
	private Spinner expirationMonthSpinner;
	private Spinner expirationYearSpinner;
	private CustomButton addButton;
	private ImageView cardBrandImage;
	Intent intent;

	/**
	 * Read when the views are built: its month picks the default month and its year starts the
	 * twenty-year list.
	 */
	private final Calendar calendar = Calendar.getInstance(LocaleUtil.getFormatterLocale());
	/**
	 * These three fields stay at their defaults (false, false and null) when the launching intent
	 * carries no extras.
	 */
	private boolean savingCardAllowed;
	private boolean displayCvv;
	private ArrayList<Category> allowedCardBrands;

	@Override
	protected int getLayoutId()
	{
		return R.layout.wp_bil_new_credit_card;
	}

	//endregion

	//region Lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			allowedCardBrands = extras.getParcelableArrayList("AllowedCardBrands");
			// Bundle.getBoolean returns false when the key is absent, so a caller that omits a
			// flag gets no save row and no CVV field.
			savingCardAllowed = extras.getBoolean("AllowedSavingCard");
			displayCvv = extras.getBoolean("DisplayCVV");
		}
	}

	//endregion

	//region Abstract Methods

	@Override
	protected void restoreState(Bundle savedInstanceState)
	{
		// Do nothing
	}

	@Override
	protected void saveState(Bundle outState)
	{
		// Do nothing
	}

	@Override
	protected void loadData()
	{
		// Do nothing
	}

	@Override
	protected void displayData()
	{
		// Do nothing
	}

	@Override
	protected boolean restoreRetainedData(Object request)
	{
		return false;
	}

	@Override
	protected Object getRetainedData()
	{
		return null;
	}

	@Override
	protected boolean isDataLoaded()
	{
		return true;
	}

	@Override
	protected boolean isLoadingData()
	{
		return false;
	}

	//endregion

	//region Methods

	//Setup all the views on screen
	@Override
	protected void setupViews()
	{
		intent = getIntent();

		setTitle(getString(R.string.wp_billing_newcreditcardtitle));

		View rootView = findViewById(R.id.wp_newcard_root);
		rootView.setBackgroundColor(Session.getServerSenaryColor());

		expirationMonthSpinner = (Spinner) findViewById(R.id.wp_newcard_expirationmonthspinner);
		ArrayList<String> monthsList = new ArrayList<String>();
		// Calendar.JANUARY is 0 and DECEMBER is 11, so this runs i from 1 to 12 and yields "01"
		// through "12".
		for (int i = Calendar.JANUARY + 1; i <= Calendar.DECEMBER + 1; i++)
		{
			monthsList.add(String.format(LocaleUtil.getFormatterLocale(), "%02d", i));
		}
		ArrayAdapter<String> monthsSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, monthsList);
		monthsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		expirationMonthSpinner.setAdapter(monthsSpinnerAdapter);
		// Calendar.MONTH is zero-based, so it matches the list position directly. For example,
		// March gives MONTH 2, which selects position 2, the item "03".
		expirationMonthSpinner.setSelection(calendar.get(Calendar.MONTH));

		expirationYearSpinner = (Spinner) findViewById(R.id.wp_newcard_expirationyearspinner);
		ArrayList<String> yearsList = new ArrayList<>();

		int currentYear = calendar.get(Calendar.YEAR);
		// Lists the current year Y through Y+19. No selection is set, so the spinner starts on Y.
		for (int i = currentYear; i < currentYear + 20; i++)
		{
			yearsList.add(Integer.toString(i));
		}

		ArrayAdapter<String> yearsSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, yearsList);
		yearsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		expirationYearSpinner.setAdapter(yearsSpinnerAdapter);

		cardBrandImage = (ImageView) findViewById(R.id.wp_newcard_cardbrand);
		cardNumberEditText = (EditText) findViewById(R.id.wp_newcard_txtcardnumber);
		cardHolderNameEditText = (EditText) findViewById(R.id.wp_newcard_txtcardholdername);
		cardHolderNameEditText.setFilters(new InputFilter[]{new CharacterSetInputFilter(this)});
		if (cardHolderNameEditText != null)
			cardHolderNameEditText.requestFocus();
		cvvEditText = (EditText) findViewById(R.id.wp_newcard_cvv);
		View cvvContainer = findViewById(R.id.wp_newcard_cvvcontainer);
		// When shown, the CVV is masked like a password. When hidden, the whole container is gone,
		// and validateSecurityCode skips its check because displayCvv is false.
		if (displayCvv)
		{
			cvvEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		else
		{
			cvvContainer.setVisibility(View.GONE);
		}
		saveCardCheckBox = (CheckBox) findViewById(R.id.wp_newcard_savecardforfuture);

		// Only when saving is allowed is the row made visible and clickable. Tapping anywhere on
		// it flips the checkbox and closes the keyboard.
		if (savingCardAllowed)
		{
			LinearLayout saveCardLayout = (LinearLayout) findViewById(R.id.wp_newcard_save);
			saveCardLayout.setClickable(true);
			saveCardLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					saveCardCheckBox.setChecked(!saveCardCheckBox.isChecked());
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			});
			saveCardLayout.setVisibility(View.VISIBLE);
			saveCardCheckBox.setVisibility(View.VISIBLE);
		}

		addButton = (CustomButton) findViewById(R.id.wp_newcard_addbutton);
		setListeners();
	}

	//Set Listeners for the views on screen.
	public void setListeners()
	{
		//Event when the expiration month was changed
		expirationMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id)
			{
				setButtonEnabled(isFormValid());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		//Event when the expiration year was changed
		expirationYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id)
			{
				setButtonEnabled(isFormValid());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		//Event when the Add Button was clicked
		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				// The && chain stops at the first failing field, so only that field shows its
				// error. The CVV is checked afterwards, so its error appears only once these three
				// pass.
				boolean areFieldsValid = validateCardHolderName(true)
						&& validateCardNumber(true)
						&& validateExpirationDate(true);

				if (areFieldsValid)
				{
					// Removes the dashes that the formatting watcher inserts, so the card carries
					// digits only.
					final String cardNumber = cardNumberEditText.getText().toString().replaceAll("-", "");
					final String cardHolderName = cardHolderNameEditText.getText().toString();
					final String month = expirationMonthSpinner.getSelectedItem().toString();
					final String year = expirationYearSpinner.getSelectedItem().toString();

					//If CVV code is required, check that it was entered
					if(validateSecurityCode(true))
					{
						CreditCard creditCard = new CreditCard();

						creditCard.setCardNumber(cardNumber);
						creditCard.setCardHolderName(cardHolderName);
						creditCard.setExpirationMonth(month);
						creditCard.setExpirationYear(year);
						creditCard.setSecurityCode(cvvEditText.getText().toString());
						// The store flag is set only when saving is allowed; otherwise it keeps
						// whatever CreditCard starts with.
						if (savingCardAllowed)
							creditCard.setStoreCard(saveCardCheckBox.isChecked());
						// The boolean result is ignored. If no allowed brand's numeric id matches,
						// the card is returned with no brand set.
						assignCategory(creditCard);
						intent.putExtra("newCard", creditCard);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}
			}
		});

		cardNumberEditText.setOnEditorActionListener(new CardEditorActionListener());
		cardHolderNameEditText.setOnEditorActionListener(new CardEditorActionListener());

		// Re-checks the name on every keystroke, so a cleared name shows its error at once.
		cardHolderNameEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				validateCardHolderName(true);
				setButtonEnabled(isFormValid());
			}
		});

		setupCardNumberFormatting();

		cardHolderNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					validateCardHolderName(true);
					setButtonEnabled(isFormValid());
				}
			}
		});

		// CVV edits only refresh the button; the CVV error text appears only through the add
		// button.
		cvvEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				setButtonEnabled(isFormValid());
			}
		});

		// Setup the click listeners for the labels.
		findViewById(R.id.wp_newcard_cardholdernamelabel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickToEditText(v);
			}
		});

		findViewById(R.id.wp_newcard_cardnumberlabel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickToEditText(v);
			}
		});

		findViewById(R.id.wp_newcard_cvvlabel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickToEditText(v);
			}
		});
	}

	// Handles the click event to edit their corresponding EditText fields.
	public void clickToEditText(View clickView)
	{
		// Maps a tapped label to its field. The expiration label opens the month spinner's
		// drop-down and hides the keyboard; the other labels focus their EditText and ask for the
		// keyboard.
		int viewId = clickView.getId();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (viewId == R.id.wp_newcard_expirationdatelabel)
		{
			expirationMonthSpinner.requestFocus();
			expirationMonthSpinner.performClick();
			imm.hideSoftInputFromWindow(clickView.getWindowToken(), 0);
		}
		else
		{
			// Assign the EditText to a common View object.
			View view = null;
			if (viewId == R.id.wp_newcard_cardholdernamelabel)
			{
				view = cardHolderNameEditText;
			}
			else if (viewId == R.id.wp_newcard_cardnumberlabel)
			{
				view = cardNumberEditText;
			}
			else if (viewId == R.id.wp_newcard_cvvlabel)
			{
				view = cvvEditText;
			}

			if (view != null)
			{
				view.requestFocus();
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}

	// Assigns a card type if possible, from the card number passed in.  Returns a Boolean
	// indicating whether the card type was successfully assigned.
	private boolean assignCategory(CreditCard card)
	{
		// Takes the first allowed brand whose numeric id equals the detected brand value, so a
		// detected Undefined (-1) matches only if a category has id -1.
		boolean success = false;
		long cardType = detectCardBrand(card.getCardNumber());
		for (Category category : allowedCardBrands)
		{
			if (cardType == category.getNumericId())
			{
				card.setBrand(category);
				success = true;
				break;
			}
		}
		return success;
	}

	// Shows the card brand icon next to the card number field.
	private void showCardBrandIcon(int brand)
	{
		cardBrandImage.setImageResource(BillingUtil.getCardTypeDrawable(brand));
		cardBrandImage.setVisibility(View.VISIBLE);
	}

	// Hides the card brand icon next to the card number field.
	private void hideCardBrandIcon()
	{
		cardBrandImage.setImageResource(0);
		cardBrandImage.setVisibility(View.GONE);
	}

	//Get a Card Number and return the Card Brand value
	private int detectCardBrand(String cardNumber)
	{
		// Decides by prefix only, on the number without dashes, after requiring at least 14
		// digits. Examples: a leading 4 gives Visa; 34 or 37 gives AmericanExpress; 2221–2720 or
		// 50–55 gives MasterCard; 36 or 300–305 gives DinersClub; 65, 6011, 644–649 or
		// 622126–622925 gives Discover. Anything else stays Undefined.
		cardNumber = cardNumber.replaceAll("-", "");
		CardBrand brand = CardBrand.Undefined;

		// Card number not long enough, don't bother.
		if (cardNumber.length() < 14)
		{
			return brand.getValue();
		}

		// Short circuit to determine the Visa card type.
		if (cardNumber.startsWith("4"))
		{
			return CardBrand.Visa.getValue();
		}

		// A non-digit in the first six characters throws before brand is assigned, so the result
		// stays Undefined.
		try
		{
			// Only use the first 6 numbers of the card number for prefix checking.
			int prefixNumber2 = Integer.parseInt(cardNumber.substring(0, 2));
			if (prefixNumber2 == 34 || prefixNumber2 == 37)
			{
				brand = CardBrand.AmericanExpress;
			}
			else
			{
				int prefixNumber4 = Integer.parseInt(cardNumber.substring(0, 4));
				if ((prefixNumber4 >= 2221 && prefixNumber4 <= 2720) || (prefixNumber2 >= 50 && prefixNumber2 <= 55))
				{
					brand = CardBrand.MasterCard;
				}
				else
				{
					int prefixNumber3 = Integer.parseInt(cardNumber.substring(0, 3));
					if (prefixNumber2 == 36 || (prefixNumber3 >= 300 && prefixNumber3 <= 305))
					{
						brand = CardBrand.DinersClub;
					}
					else
					{
						int prefixNumber6 = Integer.parseInt(cardNumber.substring(0, 6));
						if (prefixNumber2 == 65 || prefixNumber4 == 6011 || (prefixNumber3 >= 644 && prefixNumber3 <= 649) || (prefixNumber6 >= 622126 && prefixNumber6 <= 622925))
						{
							brand = CardBrand.Discover;
						}
					}
				}
			}
		}
		catch (NumberFormatException ignored)
		{
		}

		return brand.getValue();
	}

	//Validate the form data
	private boolean validateCardNumber(boolean setErrorText)
	{
		// Checks three things in order: the field is not empty, FormValidator accepts the number,
		// and the detected brand is in the allowed list. The brand icon is shown or hidden on
		// every call, even when setErrorText is false, so the silent checks from isFormValid also
		// update it.
		String number = cardNumberEditText.getText().toString();
		if (number.length() <= 0)
		{
			if (setErrorText)
				cardNumberEditText.setError(getString(R.string.wp_billing_newcardnumberrequired));
			hideCardBrandIcon();
			return false;
		}

		if (!FormValidator.isValidCreditCard(number))
		{
			if (setErrorText)
				cardNumberEditText.setError(getString(R.string.wp_billing_newcardinvalidcarderror));
			hideCardBrandIcon();
			return false;
		}

		// check that the card brand is acceptable
		int cardBrand = detectCardBrand(number);
		for (Category category : allowedCardBrands)
		{
			// This compares against the id string parsed as an int, while assignCategory compares
			// against getNumericId.
			int allowedBrand = Integer.parseInt(category.getIdString());
			if (cardBrand == allowedBrand)
			{
				showCardBrandIcon(allowedBrand);
				return true;
			}
		}

		if (setErrorText)
			cardNumberEditText.setError(getString(R.string.wp_billing_newcardinvalidbranderror));
		hideCardBrandIcon();
		return false;
	}

	private boolean validateCardHolderName(boolean setErrorText)
	{
		String name = cardHolderNameEditText.getText().toString();
		if (StringUtils.isNullOrEmpty(name))
		{
			if (setErrorText)
				cardHolderNameEditText.setError(getString(R.string.wp_billing_newcardholdernamerequirederror));
			return false;
		}

		// Clears any earlier error on success, even during a silent check.
		cardHolderNameEditText.setError(null);
		return true;
	}

	private boolean validateSecurityCode(boolean setErrorText)
	{
		if (displayCvv)
		{
			String cvvCode = cvvEditText.getText().toString();
			if (StringUtils.isNullOrEmpty(cvvCode))
			{
				if (setErrorText)
					cvvEditText.setError(getString(R.string.wp_billing_securitycoderequired));
				return false;
			}
		}
		return true;
	}

	/**
	 * A strict "MM/yyyy" parse gives midnight on the first day of the chosen month. That date must
	 * be after the moment one month ago. Example: mid-June moves the threshold to mid-May;
	 * choosing June gives June 1, which passes; choosing May gives May 1, which fails as expired.
	 * So a card stays valid for its whole listed month.
	 */
	private boolean validateExpirationDate(boolean setErrorText)
	{
		String month = expirationMonthSpinner.getSelectedItem().toString();
		String year = expirationYearSpinner.getSelectedItem().toString();

		// The card stays valid through the end of the month listed on it.
		SimpleDateFormat df = new SimpleDateFormat("MM/yyyy", Locale.US);
		df.setLenient(false);
		try
		{
			Date date = df.parse(month + "/" + year);

			Calendar calendar = Calendar.getInstance(LocaleUtil.getFormatterLocale());
			calendar.add(Calendar.MONTH, -1);

			if (!date.after(calendar.getTime()))
			{
				if (setErrorText)
					showWarning(R.string.wp_billing_newcardexpirederror);
				return false;
			}

			return true;
		}
		catch (ParseException e)
		{
			if (setErrorText)
				showWarning(R.string.wp_billing_newcardinvalidexperror);
			return false;
		}
	}

	private void setupCardNumberFormatting()
	{
		if (cardNumberEditText == null)
		{
			return;
		}

		cardNumberEditText.addTextChangedListener(new TextWatcher()
		{

			// Set by beforeTextChanged so that onTextChanged and calculateCursorPosition know the
			// change was a single dash being deleted.
			boolean deletingDash = false;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// True only when one character is being replaced by nothing and that character is
				// '-', as with a backspace over a dash.
				deletingDash = after < count && count == 1 && s.charAt(start + count - 1) == '-';
			}

			@SuppressWarnings("ConstantConditions")
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String targetString = s.toString();
				// Accepts up to three "dddd-" groups followed by 0–3 digits, or a full
				// "dddd-dddd-dddd-dddd". For example, "1234-56" passes unchanged, while "1234"
				// fails because four digits need a trailing dash.
				if (targetString.matches("^((?:(?:\\d{4}-){0,3}\\d{0,3})|(?:\\d{4}-){3}\\d{4})$"))
				{
					// Format is already acceptable
					return;
				}
				else
				{
					// Deleting a dash also drops the digit before it. For example, backspacing
					// "1234-" leaves s="1234" with start=4. The substring is "123", and nothing is
					// appended because 4 is not below 3, so the result is "123".
					if (deletingDash)
					{
						// Remove the digit preceding the deleted dash.
						targetString = targetString.substring(0, start - 1);
						if (start < s.length() - 1)
						{
							targetString += s.subSequence(start, s.length());
						}
					}

					targetString = targetString.replaceAll("\\D", "");

					// Keeps at most 16 digits; extra digits are dropped.
					int targetLength = Math.min(targetString.length(), 16);

					StringBuilder buffer = new StringBuilder();
					// Appends each complete group of four among the first twelve digits, with a
					// trailing dash; "targetLength > i - 1" means at least i digits exist.
					for (int i = 4; i < 16 && targetLength> i - 1; i+=4)
					{
						buffer.append(targetString.substring(i - 4, i));
						buffer.append('-');
					}

					// 16 % 4 is 0, so this is 4. Sixteen digits get their last group with no dash.
					// Otherwise the partial group is appended. Examples: 10 digits give
					// "1234-5678-90", and 12 digits give "1234-5678-9012-".
					int sourceSubstringLength = 16 % 4 == 0 ? 4 : 16 % 4;
					if (targetLength> 15)
					{
						buffer.append(targetString.substring(16 - sourceSubstringLength, 16));
					}
					else if (targetLength% 4 != 0)
					{
						buffer.append(targetString.substring((targetLength/ 4) * 4, targetLength));
					}

					targetString = buffer.toString();
				}

				// setText fires this watcher again. The rebuilt text then matches the pattern and
				// returns early, so the reformatting does not loop.
				if (!s.toString().equals(targetString))
				{
					int cursorPosition = calculateCursorPosition(start, count);

					// dashes will always be inserted at multiples of 5
					cardNumberEditText.setText(targetString);
					cardNumberEditText.setSelection(cursorPosition);
				}
			}

			// start+count is the end of the inserted text, and the max term adds one position for
			// each dash inserted in between. Examples: typing the fourth digit into "123" gives
			// start=3 and count=1, so 3+1+1=5, after "1234-". Backspacing the dash in "1234-"
			// gives start=4 and count=0, so 4+0-1=3, after "123".
			private int calculateCursorPosition(int start, int count)
			{
				int offset = deletingDash ? 1 : 0;
				return start + count + Math.max(((start + 1) % 5 + count) / 5, (start % 5 + count) / 5) - offset;
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				setButtonEnabled(isFormValid());
			}
		});

		// When the control loses focus, if the number is valid then the card number becomes masked
		cardNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					if (validateCardNumber(true))
						cardNumberEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
					else
						cardNumberEditText.setTransformationMethod(null);
					setButtonEnabled(isFormValid());
				}
				else
				{
					cardNumberEditText.setTransformationMethod(null);
				}
			}
		});
	}

	/**
	 * Runs all four checks without error text; validateSecurityCode passes when the CVV is not
	 * displayed.
	 */
	private boolean isFormValid()
	{
		return validateCardHolderName(false) &&
				validateCardNumber(false) &&
				validateSecurityCode(false) &&
				validateExpirationDate(false);
	}

	private void setButtonEnabled(boolean enabled)
	{
		addButton.setPseudoEnabled(enabled);
	}

	//endregion

	private class CardEditorActionListener implements TextView.OnEditorActionListener
	{
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
		{
			// For search or done actions that come with a key event, and for an Enter key-down, it
			// returns the field's validation result as the consumed flag. Every other case,
			// including a done action with a null key event, falls through to refresh the button
			// and returns false.
			if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) && keyEvent != null)
			{
				if (!keyEvent.isShiftPressed())
				{
					if (textView.getId() == R.id.wp_newcard_txtcardnumber)
					{
						// show the card brand or note invalidity
						return validateCardNumber(true);
					}
					if (textView.getId() == R.id.wp_newcard_txtcardholdername)
					{
						return validateCardHolderName(true);
					}
				}
			}
			else if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
				if (!keyEvent.isShiftPressed())
				{
					if (textView.getId() == R.id.wp_newcard_txtcardnumber)
					{
						return validateCardNumber(true);
					}
					if (textView.getId() == R.id.wp_newcard_txtcardholdername)
					{
						return validateCardHolderName(true);
					}
				}
			}
			setButtonEnabled(isFormValid());
			return false;
		}
	}

	/**
	 * The values are what detectCardBrand returns. They are compared with the allowed category ids
	 * and passed to BillingUtil.getCardTypeDrawable for the icon.
	 */
	private enum CardBrand
	{
		Undefined(-1),
		Visa(1),
		MasterCard(2),
		AmericanExpress(3),
		Discover(4),
		DinersClub(5),
		Other(6);

		private int value;

		CardBrand(int _value)
		{
			this.value = _value;
		}

		public int getValue()
		{
			return this.value;
		}
	}

}
