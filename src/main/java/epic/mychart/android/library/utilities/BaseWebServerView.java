package epic.mychart.android.library.utilities;

import android.view.View;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * Base {@link ServiceCallback} that holds a view and a web server.
 */
public abstract class BaseWebServerView<T> implements ServiceCallback<T>
{
    protected View view;
    protected WebServer webServer;

    /**
     * Both fields are stored as given and may be null.
     */
    public BaseWebServerView(View view, WebServer webServer)
    {
        this.view = view;
        this.webServer = webServer;
    }
}
