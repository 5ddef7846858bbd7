package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Shows HTML content inline, in an {@link InlineWebView} that takes the height of its content. A
 * spinner shows until the content's images have loaded and its height is final.
 */
public class InlineWebViewContainer extends FrameLayout implements ImagesLoadedListener
{
    private InlineWebView webView;
    private ProgressBar progressBar;

    public InlineWebViewContainer(Context context)
    {
        this(context, false);
    }

    /**
     * @param openLinksInBrowser Whether links in the content open in the browser rather than in
     *                           the app.
     */
    public InlineWebViewContainer(Context context, boolean openLinksInBrowser)
    {
        super(context);
        setupViews(openLinksInBrowser);
    }

    public InlineWebViewContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupViews(false);
    }

    private void setupViews(boolean openLinksInBrowser)
    {
        webView = new InlineWebView(getContext(), this, openLinksInBrowser);
        // A WRAP_CONTENT height lets the web view take its content's height. The spinner, added
        // later, draws centred on top of it.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        // Hidden until loadHtml starts a load.
        progressBar.setVisibility(View.GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Shows the HTML content.
     */
    public void loadHtml(String html)
    {
        progressBar.setVisibility(View.VISIBLE);
        // Null HTML loads an empty page. The spinner stays until onImagesLoaded.
        webView.loadData(html == null ? "" : html, "text/html; charset=utf-8", "UTF-8");
    }

    /**
     * The content's images have loaded: the web view is measured again at its final height.
     */
    @Override
    public void onImagesLoaded()
    {
        progressBar.setVisibility(View.GONE);
        // Measuring again picks up the height the loaded images add.
        webView.requestLayout();
    }
}
