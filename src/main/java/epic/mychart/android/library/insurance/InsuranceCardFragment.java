package epic.mychart.android.library.insurance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A {@link Fragment} subclass that displays an insurance card.
 */
public class InsuranceCardFragment extends Fragment {

    //region Private members
    private MyChartActivity activity;
    /**
     * Null until the ID card HTML is known; null or empty content shows the no-card message
     * instead of the web view.
     */
    private String htmlContent;
    //endregion

    //region Constructor
    public InsuranceCardFragment() {
        // Required empty public constructor
    }
    //endregion

    //region Static creator method
    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param coverageIdToLoad The coverage ID whose ID card is loaded when no HTML is given.
     * @param htmlIdCard The ID card HTML to show, or null to load it.
     * @return A new instance of fragment InsuranceCardFragment.
     */
    public static InsuranceCardFragment newInstance(String coverageIdToLoad, String htmlIdCard) {
        InsuranceCardFragment fragment = new InsuranceCardFragment();

        Bundle args = new Bundle();
        args.putString("coverageId", coverageIdToLoad);
        args.putString("htmlContent", htmlIdCard);

        fragment.setArguments(args);
        return fragment;
    }
    //endregion

    //region Lifecycle methods
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Ensure that this activity is hosted by a MyChartActivity
        if (activity instanceof MyChartActivity) {
            this.activity = (MyChartActivity) activity;
        }
        else {
            // Fail fast when attached elsewhere, because error handling and link handling below
            // call methods of the MyChartActivity kept here.
            throw new ClassCastException("This fragment must be hosted in a MyChartActivity activity.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, but onActivityCreated still runs again and
        // fetches again when no HTML argument was given.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.wp_ins_coverage_id_card, container, false);
        // The web view stays hidden until showCardOrMessage decides between it and the no-card
        // text.
        view.findViewById(R.id.wp_idCard).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        htmlContent = getArguments().getString("htmlContent");
        // Only a null argument triggers a fetch; an empty string goes straight to the no-card
        // message.
        if (htmlContent == null) {
            // Load the ID card HTML for the given coverage ID.
            String coverageToLoad = getArguments().getString("coverageId");
            loadIdCard(coverageToLoad);
        }
        else {
            showCardOrMessage();
        }
    }
    //endregion

    //region Data manipulation/display
    private void loadIdCard(String coverageId) {
        InsuranceService.fetchIdCard(coverageId, new InsuranceService.IdCardCallback() {
            @Override
            public void onIdCardLoaded(CoverageHtmlParser parser) {
                htmlContent = parser.getHtmlString();
                showCardOrMessage();
            }

            @Override
            public void onError(ServiceResult failure) {
                // On failure the host activity handles the error and showCardOrMessage is never
                // called, so the loading container stays visible.
                activity.handleResult(failure, true);
            }
        });
    }

    private void showCardOrMessage() {
        // Needs the fragment's view, which exists from onCreateView on.
        getView().findViewById(R.id.Loading_Container).setVisibility(View.GONE);
        if (StringUtils.isNullOrEmpty(htmlContent)) {
            TextView noCardTextView = (TextView) getView().findViewById(R.id.wp_idCard_no_card);
            noCardTextView.setVisibility(View.VISIBLE);
        }
        else {
            WebView idCardWebView = (WebView) getView().findViewById(R.id.wp_idCard);
            idCardWebView.setVisibility(View.VISIBLE);
            configureWebView(idCardWebView);
        }
    }
    //endregion

    //region Configuration
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView wv) {
        // Configure the web view to launch links properly.
        final WebViewClient wvc = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Locale.US keeps the lowercasing independent of the device language, so "TEL:"
                // links match as well. The dialer opens only if some app can handle the intent;
                // otherwise a toast is shown.
                if (url.toLowerCase(Locale.US).startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    if (IntentUtil.canHandleIntent(activity, intent)) {
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(activity, R.string.wp_generic_toast_nophoneavailable, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    WebUtil.openUrl(getActivity(), url);
                }
                // Returning true means the web view never navigates itself; every link is handed
                // off and the card stays loaded.
                return true;
            }
        };
        wv.setWebViewClient(wvc);

        // Enable JavaScript for the web view.
        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);

        // Base64 keeps characters such as '#' and '%' in the HTML from being read as URL syntax by
        // loadData, and the charset in the MIME type makes the bytes decode as UTF-8.
        wv.loadData(Base64.encodeToString(htmlContent.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING),
                "text/html; charset=utf-8", "base64");
    }
    //endregion
}
