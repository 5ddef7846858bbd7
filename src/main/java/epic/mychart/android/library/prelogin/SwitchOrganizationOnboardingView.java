/*
 * Shows a one-time overlay on the login screen that points the user at the switch-organization
 * control in the action bar. The static showOnboarding helper builds the view and schedules the
 * overlay to appear after a delay. The constructor binds views from the login activity's layout
 * and the action bar's custom view, so both must already be inflated. Showing hides the regular
 * switch button, turns off the options menu and pager accessibility, and reveals the blocking
 * views and an action-bar copy of the button. Tapping the onboarding button reverses these steps
 * and stores a preference flag, which didShowOnboarding reads.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.CurrencyFormatter;

public class SwitchOrganizationOnboardingView extends RelativeLayout {

  //Onboarding views
  private RelativeLayout onboardingLayout;
  private Button switchButton;
  private Button switchOrgButton;
  private Button onboardingButton;
  private View blockView;
  private TextView onboardingText;
  private View actionBarBlockView;

  private LoginActivity loginActivity;
  private ActionBar actionBar;

  /**
   * Returns nothing; the created instance stays reachable only through the runnable it posts and
   * the click listener bound in its constructor.
   */
  public static void showOnboarding(Context context, LoginActivity loginActivity, Button switchButton, ActionBar actionBar) {
    SwitchOrganizationOnboardingView switchOrganizationOnboardingView = new SwitchOrganizationOnboardingView(context, loginActivity, switchButton, actionBar);
    switchOrganizationOnboardingView.showAfterDelay();
  }

  public SwitchOrganizationOnboardingView(Context context, LoginActivity loginActivity, Button switchButton, ActionBar actionBar) {
    super(context);

    this.switchButton = switchButton;
    this.loginActivity = loginActivity;
    this.actionBar = actionBar;

    bindViews();
  }

  /**
   * All lookups use the activity and the action bar's custom view, not this layout. The text and
   * click listener are set immediately after each lookup, so a missing id fails here with a
   * NullPointerException.
   */
  private void bindViews() {
    onboardingLayout = (RelativeLayout) loginActivity.findViewById(R.id.Switch_Organizations_Onboarding);
    blockView = loginActivity.findViewById(R.id.Switch_Organizations_Onboarding_BlockView);

    this.actionBarBlockView = actionBar.getCustomView().findViewById(R.id.wp_actionbar_blockview);
    this.switchOrgButton = (Button) actionBar.getCustomView().findViewById(R.id.wp_switchorganization_button_for_onboarding);
    this.switchOrgButton.setText(R.string.wp_switch_organizations_button);
    this.switchOrgButton.setTextColor(getContext().getResources().getColor(R.color.wp_Black));

    this.onboardingText = (TextView) onboardingLayout.findViewById(R.id.wp_onboarding_text);
    this.onboardingText.setText(R.string.wp_switch_organizations_onboarding_text);

    this.onboardingButton = (Button) onboardingLayout.findViewById(R.id.wp_onboarding_button);
    // The label is upper-cased in code with the default locale rather than through styling.
    this.onboardingButton.setText(getContext().getResources().getString(R.string.wp_switch_organizations_onboarding_button_label).toUpperCase());

    this.onboardingButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissOnboarding();
      }
    });
  }

  /**
   * The no-argument Handler binds to the calling thread's Looper, so call this on a thread that
   * has one, normally the main thread. The overlay appears 1000 ms later.
   */
  public void showAfterDelay() {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        switchButton.setVisibility(GONE);
        loginActivity.setOptionsMenuEnabled(false);
        loginActivity.invalidateOptionsMenu();
        onboardingLayout.setVisibility(VISIBLE);
        blockView.setVisibility(VISIBLE);
        actionBarBlockView.setVisibility(VISIBLE);
        switchOrgButton.setVisibility(VISIBLE);

        // Keeps screen readers from landing on the blocking overlays so focus goes to the
        // onboarding text, its button and the highlighted switch button.
        blockView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        actionBarBlockView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        loginActivity.setPagerAccessible(false);

        // Tells accessibility services to move to the highlighted switch button so it is announced
        // first.
        switchOrgButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
      }
    }, 1000);
  }

  /**
   * Undoes each step of showAfterDelay, and also makes the block views non-clickable and turns
   * page controls on. It then saves the flag so didShowOnboarding returns true from then on.
   */
  private void dismissOnboarding() {
    onboardingLayout.setVisibility(GONE);
    blockView.setClickable(false);
    blockView.setVisibility(GONE);
    actionBarBlockView.setClickable(false);
    actionBarBlockView.setVisibility(GONE);
    switchOrgButton.setVisibility(GONE);
    switchButton.setVisibility(VISIBLE);
    loginActivity.setPagerAccessible(true);
    loginActivity.setPageControlsEnabled(true);
    loginActivity.setOptionsMenuEnabled(true);
    loginActivity.invalidateOptionsMenu();
    setDidShowSwitchOrganizationsOnboarding(true);
  }

  public static boolean didShowOnboarding() {
    // The preference key comes from CurrencyFormatter; the method returns false when the flag has
    // never been written.
    return AppPreferences.getBooleanOrDefault(CurrencyFormatter.getSwitchOrganizationsOnboardingKey(), false);
  }

  public static void setDidShowSwitchOrganizationsOnboarding(Boolean didShow) {
    // The boxed Boolean is unboxed, so passing null throws a NullPointerException.
    AppPreferences.setBoolean(CurrencyFormatter.getSwitchOrganizationsOnboardingKey(), didShow.booleanValue());
  }
}
