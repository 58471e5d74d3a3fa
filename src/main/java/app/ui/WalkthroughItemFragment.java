/*
 * Shows one page of the walkthrough: an HTML file from the cache's tutorial folder in a WebView. A
 * spinner covers the page until it finishes loading. newInstance passes the file name as a
 * fragment argument. The WebView is set up once per view, and onDestroyView clears it. Network
 * links load inside the WebView, and any other link goes to an external app.
 */
package app.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.download.HomeTileColors;
import app.download.FileUtility;

import org.hope.mobileup.R;

public class WalkthroughItemFragment extends Fragment {

    /**
     * Cleared in onDestroyView, so the next onCreateView sets up the freshly inflated WebView.
     */
    WebView webView;
    private ProgressBar loadingBar;

    /**
     * An empty public constructor lets the framework recreate the fragment; the file name travels
     * in the arguments instead.
     */
    public WalkthroughItemFragment() {
    }

    /**
     * The value is stored under the key "url" and read back in onCreateView as the tutorial file
     * name.
     */
    public static WalkthroughItemFragment newInstance(String url) {
        WalkthroughItemFragment fragment = new WalkthroughItemFragment();

        Bundle args = new Bundle();
        args.putString("url", url);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Called from onPageFinished, so the page stays hidden behind the spinner until it has loaded.
     */
    private void showContent() {
        loadingBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walkthrough_item, container, false);

        // Setup runs only while webView is unset; onDestroyView clears it, so a view inflated
        // again is set up too.
        if (webView == null) {
            webView = (WebView) view.findViewById(R.id.walkthrough_item_webview);
            loadingBar = (ProgressBar) view.findViewById(R.id.walkthrough_loading);
            loadingBar.getIndeterminateDrawable().setColorFilter(HomeTileColors.getSecondaryColor(), PorterDuff.Mode.SRC_IN);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    showContent();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // load if already an url, just like normal
                    if (URLUtil.isNetworkUrl(url)) {
                        return false;
                    }

                    // open in external app
                    try {
                        // Any other scheme, such as a mail or phone link, is handed to whichever
                        // app handles ACTION_VIEW for it.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);

                        return true;
                    } catch (Exception e) {
                        // With no app to open it, the link is not loaded in place of the tutorial.
                        return true;
                    }
                }
            });

            // Single-column layout and hidden scrollbars make the page fit the screen width.
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);

            String fileName = getArguments().getString("url");
            webView.loadUrl(String.format("file:///%s/%s/%s", FileUtility.getCacheDirectory(getActivity()).getPath(), "/tutorial/", fileName));
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference to the destroyed WebView so a later view does not reuse it.
        webView = null;
    }
}
