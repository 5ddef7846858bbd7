/*
 * Runs the "communityrefresh" web workflow, reusing the parent's broadcast receiver, URL handling,
 * SSL dialog and completion steps with a close menu and its own title. Because the parent's
 * completion handler broadcasts and then calls `logoutAndExit`, and this override broadcasts
 * again, a finished workflow sends the connection-update broadcast twice.
 */
package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CommunityUtil;

public class WebCommunityUpdateMyAccountsActivity extends WebCommunityManageMyAccountsActivity
{

    /**
     * Sets only the update context, so the linked tab and the close toast stay off.
     */
    public static Intent createUpdateIntent(Context poContext, IH2GManageMyAccountComponentAPI.CommunityUpdateContext communityUpdateContext)
    {
        Intent intent = new Intent(poContext, WebCommunityUpdateMyAccountsActivity.class);
        intent.putExtra("communityUpdateContextURL", communityUpdateContext.getValue());
        return intent;
    }

    @Override
    protected void readIntentExtras(Intent intent)
    {
        // Replaces the parent's setup entirely: no help menu, no query parameters and no toast
        // extra are read.
        menuType = MENU_CLOSE;
        loadingContainer = findViewById(R.id.Loading_Container);
        title = getString(R.string.wp_community_update_my_account_title);
        communityContextUrl= intent.getStringExtra("communityUpdateContextURL");
        if (communityContextUrl == null)
        {
            communityContextUrl = IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT.getValue();
        }
        loadWebPageForOrg("communityrefresh", null, true, getOrgContextId());
    }

    @Override
    protected void initWebView()
    {
        setTitle(title);
    }

    @Override
    protected void logoutAndExit()
    {
        // Every logout here also broadcasts a connection update, not only those reached through
        // workflow completion.
        super.logoutAndExit();

        CommunityUtil.broadcastConnectionUpdate(this);
    }

}
