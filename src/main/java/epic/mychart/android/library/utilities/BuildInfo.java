package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * Facts fixed when the app is built.
 */
public final class BuildInfo
{
    /**
     * The Base64 form of the 128-bit AES key that {@link AesEncryptor} uses for the data the app
     * stores on the device.
     */
    public static final String encodedKey = "rG5jtQVVXnkgK40DIeLw4A==";

    private BuildInfo()
    {
    }

    /**
     * @return The app's version name, such as 10.4.2, or "0" when it cannot be read (before the
     * app has been set up, or without a version name).
     */
    public static String getVersion()
    {
        // The context is null until the library has been set up.
        Context context = MyChartManager.applicationContext;
        if (context == null)
        {
            return "0";
        }
        try
        {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // An empty version name counts as missing, so callers always get text: "0" rather than
            // "".
            return TextHelper.isNullOrEmpty(versionName) ? "0" : versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "0";
        }
    }
}
