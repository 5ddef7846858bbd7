/*
 * Hosts a single web page in a WebView. newInstance stores the WebUrl as a parcelable argument,
 * onCreate reads it back, and onCreateView inflates the layout, attaches a default WebViewClient
 * and passes an optional title to the nearest IComponentHost. onViewCreated then configures the
 * settings and loads the address, so it relies on webUrl having been read in onCreate and webView
 * having been assigned in onCreateView.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.model.WebUrl;

/**
 * A barebones component page wrapping the {@link WebView}.
 */
public class WebViewHostFragment extends Fragment {

    private WebView webView;
    private WebUrl webUrl;

    /**
     * The argument key must match the one read in onCreate, and because it travels in the
     * arguments bundle, the URL is restored when the system recreates the fragment.
     */
    public static WebViewHostFragment newInstance(WebUrl url) {
        WebViewHostFragment f = new WebViewHostFragment();

        Bundle b = new Bundle();
        b.putParcelable("WebViewHostFragment.KEY_WEB_URL", url);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.webUrl = getArguments().getParcelable("WebViewHostFragment.KEY_WEB_URL");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wp_simple_webview_host_fragment, container, false);
        webView = v.findViewById(R.id.wp_simplewebviewhost_webview);
        // With a plain WebViewClient set, links the page follows load inside this WebView rather
        // than being handed to another app.
        WebViewClient webViewClient = new WebViewClient();
        webView.setWebViewClient(webViewClient);

        Bundle b = getArguments();
        if (b != null) {
            IComponentHost host = findComponentHost();
            // newInstance stores no title, so the title is normally null.
            String componentTitle = b.getString("WebViewHostFragment.KEY_TITLE");
            // The title is set only when there is one and a parent fragment or the activity
            // implements IComponentHost; otherwise the host keeps its own title.
            if (host != null && componentTitle != null) {
                host.setComponentTitle(componentTitle);
            }
        }

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // JavaScript and zoom controls are enabled, mixed-content compatibility mode lets a secure
        // page load some insecure resources, and LOAD_NO_CACHE fetches the page from the network
        // on every load.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl(webUrl.getUrl());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onCreateView assigns a fresh WebView if the view is created again.
        webView = null;
    }

    /**
     * The parent fragment is checked before the activity, so a nested host takes precedence; the
     * result is null when neither implements IComponentHost.
     */
    private IComponentHost findComponentHost() {
        IComponentHost componentHost = null;
        if (getParentFragment() instanceof IComponentHost) {
            componentHost = (IComponentHost) getParentFragment();
        } else if (getActivity() instanceof IComponentHost) {
            componentHost = (IComponentHost) getActivity();
        }
        return componentHost;
    }

}
