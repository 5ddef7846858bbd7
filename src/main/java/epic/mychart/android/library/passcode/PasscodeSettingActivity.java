/*
 * Collects a four-digit passcode typed twice on an on-screen keypad and, once both entries match,
 * stores it either directly on the device or after registering the device with the server.
 * newIntent packs the setting type and the patient's password, and onCreate reads them back. Each
 * digit button calls onDigitClick, which keeps the first complete entry in firstPasscode, clears
 * the field after a short delay, and compares the second entry with it; a mismatch starts over
 * from the first entry. For a new passcode, registerDevice shows the loading view and, on success,
 * saves the username, token and passcode and returns RESULT_OK.
 */
package epic.mychart.android.library.passcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.accountsettings.AddDeviceResponse;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.KeystoreCrypto;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

public class PasscodeSettingActivity extends TitledMyChartActivity {
    private RelativeLayout passcodeLayout;
    private TextView promptView;
    private EditText passcodeInput;
    private View loadingContainer;
    private ImageButton clearButton;

    /**
     * Null while the first entry is being typed; it holds the first complete four-digit entry
     * while the user re-enters it, and is cleared again after a mismatch or a rejected
     * registration.
     */
    private String firstPasscode;
    /**
     * Chooses the branch in onPasscodeMatched: UPDATE saves locally and NEW registers the device
     * first; anything else, including null, just closes the screen.
     */
    private SettingType settingType;
    /**
     * Sent with the session username to addDevice, so it only matters for the NEW flow.
     */
    private String password;

    /**
     * Creates an intent to navigate to this activity
     * @param packageContext the context of the package navigating from.
     * @param settingType type of the operation.
     * @param password the patient's password.
     * @return the intent of this activity.
     */
    public static Intent newIntent(Context packageContext, SettingType settingType, String password) {
        // The extra keys here must stay identical to the ones onCreate reads, or both fields come
        // back null.
        Intent intent = new Intent(packageContext, PasscodeSettingActivity.class);
        intent.putExtra(".passcode.PasscodeSettingActivity#PASSCODE_SETTING_TYPE", settingType);
        intent.putExtra(".passcode.PasscodeSettingActivity#PASSWORD", password);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // With no intent, settingType and password stay null, and a matched passcode then only
        // finishes the activity.
        if(intent != null)
        {
            password = getIntent().getStringExtra(".passcode.PasscodeSettingActivity#PASSWORD");
            settingType = (SettingType)intent.getSerializableExtra(".passcode.PasscodeSettingActivity#PASSCODE_SETTING_TYPE");
        }
    }

    @Override
    protected void setupViews() {
        //set up loading indicator
        ViewGroup rootView = (ViewGroup) findViewById(R.id.Passcode_Setting_Root);
        // Inflating with a root attaches the loading layout to rootView and returns rootView,
        // which is why the container is looked up from the returned view; it stays hidden until
        // registration starts.
        View loadingInflated = getLayoutInflater().inflate(R.layout.wp_loading_dialog, rootView);
        loadingContainer = loadingInflated.findViewById(R.id.Loading_Container);
        loadingContainer.setVisibility(View.GONE);

        //set up all views
        passcodeLayout = findViewById(R.id.Passcode_Layout);
        promptView = findViewById(R.id.Passcode_Prompt);
        promptView.setText(R.string.wp_passcode_set_description);
        setTitle(getString(R.string.wp_passcode_set_title));

        passcodeInput = findViewById(R.id.Passcode_Text);
        clearButton = findViewById(R.id.Passcode_Button_Clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteLastDigit();
            }
        });
        // This must run after promptView, passcodeInput and clearButton are assigned, because it
        // colors them.
        applyThemeColor(Session.getServerAccentColor());
        ((RelativeLayout)findViewById(R.id.Passcode_Setting_Root)).setBackgroundColor(Session.getServerSenaryColor());
        // Runs after applyThemeColor, so the input text ends up in the primary color rather than
        // the accent color.
        passcodeInput.setTextColor(Session.getServerPrimaryColor());
        // The password variation masks the digits as they are typed.
        passcodeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        //set click listeners for all the digit buttons
        int childCount = passcodeLayout.getChildCount();
        // Only direct children of passcodeLayout are scanned, so a listener is set only on a
        // Button that sits there and has one of the ten digit ids.
        for(int i=0; i<childCount; i++){
            View child = passcodeLayout.getChildAt(i);
            if((child instanceof Button) && (child.getId() == R.id.Passcode_Button0 || child.getId() == R.id.Passcode_Button1 || child.getId() == R.id.Passcode_Button2 || child.getId() == R.id.Passcode_Button3 || child.getId() == R.id.Passcode_Button4 || child.getId() == R.id.Passcode_Button5 || child.getId() == R.id.Passcode_Button6 || child.getId() == R.id.Passcode_Button7
                    || child.getId() == R.id.Passcode_Button8 || child.getId() == R.id.Passcode_Button9))
            {
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDigitClick(v);
                    }
                });
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_act_passcode_set;
    }

    @Override
    protected boolean restoreRetainedData(Object response) {
        return false;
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
    protected void loadData() {}

    @Override
    protected void displayData() {}

    @Override
    protected boolean isDataLoaded() {
        return false;
    }

    @Override
    protected boolean isLoadingData() {
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    /**
     * Digit click handler
     * @param view the button view that was clicked.
     */
    private void onDigitClick(View view) {
        String digit = "";
        // The field still holds four characters during the 300 ms before the delayed clear, so
        // taps in that window are dropped.
        if(passcodeInput.getText().toString().length() >= 4){
            return;
        }
        // Maps the button id to its digit; an id outside the ten digit buttons appends an empty
        // string.
        if(view.getId() == R.id.Passcode_Button0){
            digit = "0";
        }
        else if(view.getId() == R.id.Passcode_Button1){
            digit = "1";
        }
        else if(view.getId() == R.id.Passcode_Button2){
            digit = "2";
        }
        else if(view.getId() == R.id.Passcode_Button3){
            digit = "3";
        }
        else if(view.getId() == R.id.Passcode_Button4){
            digit = "4";
        }
        else if(view.getId() == R.id.Passcode_Button5){
            digit = "5";
        }
        else if(view.getId() == R.id.Passcode_Button6){
            digit = "6";
        }
        else if(view.getId() == R.id.Passcode_Button7){
            digit = "7";
        }
        else if(view.getId() == R.id.Passcode_Button8){
            digit = "8";
        }
        else if(view.getId() == R.id.Passcode_Button9){
            digit = "9";
        }
        passcodeInput.append(digit);
        String passcode = passcodeInput.getText().toString();
        // A complete entry is remembered if it is the first one, otherwise compared with it; for
        // example, 1234 then 1234 matches, while 1234 then 1243 resets to the first step.
        if(passcode.length() == 4){
            if(firstPasscode == null){
                firstPasscode = passcode;
                // The full entry stays in the field for 300 ms before it is cleared for the second
                // attempt.
                clearPasscodeTextDelayed();
                promptView.setText(R.string.wp_passcode_reenter);
            }else{
                if(firstPasscode.equals(passcode)){
                    onPasscodeMatched();
                }else{
                    resetPasscodeEntry();
                    promptView.setText(R.string.wp_passcode_unmatch);
                }
            }
        }else if(firstPasscode == null && passcode.length() == 1){
            promptView.setText(R.string.wp_passcode_set_description);
        }
    }

    /**
     * When the delete icon button was clicked, the last digit needs to be removed
     */
    private void deleteLastDigit() {
        String currentPasscode = passcodeInput.getText().toString();
        // An empty field has nothing to remove; deleting never touches firstPasscode, so it only
        // edits the entry in progress.
        if(currentPasscode.length() == 0){
            return;
        }
        passcodeInput.setText(currentPasscode.substring(0, currentPasscode.length() - 1));
    }

    /**
     * When the passcode matched, according to the activity's operation type, it needs to update some stuff
     */
    private void onPasscodeMatched() {
        // UPDATE stores the passcode locally and finishes without calling setResult.
        if(settingType == SettingType.UPDATE) {
            //Update operation, the passcode only needs to be updated to the local device.
            DeviceManager.setPasscode(this, firstPasscode);
            finish();
        }else if(settingType == SettingType.NEW){
            //new passcode operation, it needs the result from the add remote service call
            passcodeLayout.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);
            registerDevice();
        }else{
            //unsupported operation
            finish();
        }
    }

    /**
     * Register the device via remote service call
     */
    private void registerDevice(){
        // The request carries the session username, the password from the intent and the current
        // device.
        AccountSettingsHelper.addDevice(Session.getPatientUsername(), password, DeviceManager.getDevice(), new AccountSettingsHelper.DeviceAddCallback() {
            @Override
            public void onDeviceAddResponse(String response) {
                // An empty or null response leaves the loading view showing, with nothing more
                // done.
                if(!TextHelper.isNullOrEmpty(response)) {
                    AddDeviceResponse addDeviceResponse = XmlUtils.parseObject(response, "AddDeviceResponse", AddDeviceResponse.class);

                    if(addDeviceResponse.getStatus() == AddDeviceResponse.AuthStatus.ADD_DEVICE_SUCCEEDED) {
                        // Creates the keystore key under this alias before DeviceManager stores
                        // the username, token and passcode.
                        KeystoreCrypto.createAsymmetricKey("MyChart_TokenKey", false, PasscodeSettingActivity.this);

                        DeviceManager.setUsername(Session.getPatientUsername());
                        DeviceManager.setToken(addDeviceResponse.getAuthToken());
                        DeviceManager.setPasscode(PasscodeSettingActivity.this, firstPasscode);

                        // Hands the launching intent back as the result data.
                        setResult(RESULT_OK, getIntent());
                        finish();
                    } else {
                        // On any other status the keypad comes back, a warning shows and both
                        // entries must be typed again.
                        passcodeLayout.setVisibility(View.VISIBLE);
                        loadingContainer.setVisibility(View.GONE);
                        showWarning(R.string.wp_addpasscode_failed);
                        resetPasscodeEntry();
                    }
                }
            }

            @Override
            public void onDeviceAddFailed(ServiceResult serviceResult) {
                // Service failures go to the base class's handleServiceError; the loading view is
                // not hidden here.
                handleServiceError(serviceResult, true);
            }
        });
    }

    /**
     * Reset the passcode when the unmatched result was reported to client
     */
    private void resetPasscodeEntry(){
        // Clearing firstPasscode makes the next complete entry count as a first entry again.
        firstPasscode = null;
        clearPasscodeTextDelayed();
    }

    /**
     * Clears the passcode text after a 300ms delay.
     */
    private void clearPasscodeTextDelayed(){
        // The no-argument Handler posts to the looper of the calling thread; the clear runs 300 ms
        // later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                passcodeInput.setText("");
            }
        }, 300);
    }

    /**
     * Apply custom theme color to keyboard buttons
     * @param color the theme color
     */
    private void applyThemeColor(int color){
        // Colors the prompt, the input, the clear button, the divider, all ten digit buttons and
        // the fingerprint and keyboard buttons; each cast expects that id to exist with that view
        // type.
        promptView.setTextColor(color);
        passcodeInput.setTextColor(color);
        clearButton.setColorFilter(color);
        findViewById(R.id.passcode_divider).setBackgroundColor(color);
        ((Button)findViewById(R.id.Passcode_Button0)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button1)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button2)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button3)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button4)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button5)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button6)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button7)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button8)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button9)).setTextColor(color);
        ((ImageButton)findViewById(R.id.Passcode_Button_FingerPrint)).setColorFilter(color);
        ((ImageButton)findViewById(R.id.Passcode_Button_Keyboard)).setColorFilter(color);
    }

    /**
     * Passcode operation type enum
     */
    public enum SettingType{

        /**
         * The numeric codes are exposed by getType and mapped back by getValue.
         */
        UNKNOWN(0),
        UPDATE(1),
        NEW(2);

        private int type;
        SettingType(int value){
            type = value;
        }

        public int getType(){
            return type;
        }

        /**
         * Searches the values in order; a code with no match, such as 5, gives UNKNOWN rather than
         * null.
         */
        public static SettingType getValue(int type){
            for(SettingType setting : SettingType.values()){
               if(setting.getType() == type){
                   return setting;
               }
            }
            return UNKNOWN;
        }
    }
}
