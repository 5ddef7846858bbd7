package epic.mychart.android.library.customactivities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from a notification: brings the app back as the user left it, or starts it when it is
 * not running, and closes itself.
 */
public class ResumeAppActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When the app's task already holds other screens, finishing uncovers them as they were.
        if (isTaskRoot())
        {
            // This is null when the package has no launcher activity; then the screen only closes.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null)
            {
                startActivity(launchIntent);
            }
        }
        // The screen finishes in every case, so it never stays in the task.
        finish();
    }
}
