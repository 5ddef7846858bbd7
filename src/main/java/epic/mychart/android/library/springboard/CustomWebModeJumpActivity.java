package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity which displays a web mode on a custom hosted webpage.
 */
public class CustomWebModeJumpActivity extends JavaScriptWebViewActivity
{
    private String currentMode;

    @Override
    protected void readIntentExtras(Intent intent)
    {
        super.readIntentExtras(intent);

        menuType = MENU_CLOSE;
        loadingContainer = findViewById(R.id.Loading_Container);

        // Extras are read from getIntent() rather than the intent argument, so both must refer to
        // the same launch for this to work.
        if (getIntent() != null && getIntent().getExtras() != null)
        {
            final Bundle extras = getIntent().getExtras();

            // Grab the url params and convert to useable form
            final List<Parameter> uriParams = getIntent().getParcelableArrayListExtra("queryparameters");

            //Assigning as HashMap to ensure only unique elements
            HashMap<String, String> parameters = new HashMap<>();

            String chosenMode = null;
            String orgId = null;

            // Names are matched case-insensitively. A later duplicate of the same name overwrites
            // an earlier one, so the last value wins.
            if (uriParams != null)
            {
                for(Parameter p : uriParams)
                {
                    if ("webmode".equalsIgnoreCase(p.getName()))
                    {
                        chosenMode = p.getValue();
                    }
                    else if (p.getName().equalsIgnoreCase("h2g_org_id"))
                    {
                        orgId = p.getValue();
                    }
                    else
                    {
                        parameters.put(p.getName(), p.getValue());
                    }
                }
            }

            // A non-blank webmode query parameter takes priority over the extraMode extra. Title
            // and the extraOrg extras are then ignored.
            if (!StringUtils.isNullOrWhiteSpace(chosenMode))
            {
                OrganizationInfo info;
                if (StringUtils.isNullOrWhiteSpace(orgId))
                {
                    // With no h2g_org_id, the default OrganizationInfo is used, so the page loads
                    // against the current organization.
                    info = new OrganizationInfo();
                }
                else
                {
                    info = new OrganizationInfo(orgId, "", true);
                }

                loadWebMode(chosenMode, info, parameters);
            }
            else
            {
                // Otherwise we get the entry point passed into this activity
                final String entryPoint = extras.getString("extraMode");
                title = extras.getString("extraActivity");

                // Get Organizational Details
                parameters = (HashMap<String, String>) extras.getSerializable("extraParameters");
                orgInfo = new OrganizationInfo(extras.getString("extraOrgID"),
                        extras.getString("extraOrgName"), extras.getBoolean("extraIsExternal"));

                loadWebMode(entryPoint, orgInfo, parameters);
            }
        }
    }

    /**
     * The mode travels as the "mode" query parameter on the "custommode" route. A blank mode
     * leaves parameters unchanged and currentMode unset.
     */
    private void loadWebMode(final String mode, final OrganizationInfo info, HashMap<String, String> parameters)
    {
        orgInfo = info;
        if (parameters == null)
        {
            parameters = new HashMap<>();
        }
        if (!StringUtils.isNullOrWhiteSpace(mode))
        {
            // This put overwrites any caller-supplied "mode" entry.
            parameters.put("mode", mode);
            currentMode = mode;

            // Add mode-specific parameters
            if (mode.equals("symptomchecker"))
            {
                boolean isXorgFeatureAvailable = TelemedicineUtil.isTelehealthEnabled();
                parameters.put("isXorgFeatureAvailable", Boolean.toString(isXorgFeatureAvailable));
            }
        }
        // HashMap iteration order is unspecified, so the query parameter order can vary between
        // launches.
        List<Parameter> params = new ArrayList<>();
        if (parameters != null && !parameters.isEmpty())
        {
            for (HashMap.Entry<String, String> entry : parameters.entrySet())
            {
                params.add(new Parameter(entry.getKey(), entry.getValue()));
            }
        }
        String route = "custommode";
        loadWebPageWithSession(route, params, true,
                info.isExternal(), info.getOrganizationId());
    }

    /**
     * Creates an intent which will launch this Activity.
     *
     * @param context the android context to use to create the intent
     * @param activityTitle the title that should be displayed on the page
     * @param entryPoint the entry point, passed as a parameter on the query string
     * @return an Intent which may be used to launch this activity
     */
    public static Intent createIntent(Context context, String activityTitle, String entryPoint)
    {
        Intent intent = new Intent(context, CustomWebModeJumpActivity.class);
        intent.putExtra("extraActivity", activityTitle);
        intent.putExtra("extraMode", entryPoint);

        return intent;
    }

    /**
     * Puts extras required to launch this Activity into an Intent.
     *
     * @param intent the Intent with which this Activity will eventually be launched
     * @param activityTitle the title that should be displayed on the page
     * @param entryPoint the entry point, passed as a parameter on the query string
     */
    public static void putLaunchExtras(Intent intent, String activityTitle, String entryPoint)
    {
        intent.putExtra("extraActivity", activityTitle);
        intent.putExtra("extraMode", entryPoint);
    }

    @Override
    protected void initWebView()
    {
        setTitle(title);
    }

    @Override
    protected void logoutAndExit() {
        // Broadcast completion when leaving the meds list
        if("medslist".equals(currentMode)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("epic.mychart.android.library.utilities.COMMUNITY_MEDREFILL_COMPLETE"));
        }
        super.logoutAndExit();
    }

}
