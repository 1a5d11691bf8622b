/*
 * Shows one URL in an ADWebView that fills a frameless full-screen dialog, with a semi-transparent
 * close text in the top end corner. The URL travels in the fragment arguments under the key "url",
 * so newInstance is the way to create it if the URL is to survive the fragment being recreated.
 * The listener field has to be set before onCreateView runs, because it is copied onto the new web
 * view only there. onDestroyView undoes that wiring and destroys the web view.
 */
package com.tapsdk.tapad.internal.ui.views.web;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.BaseDialogFragment;

/**
 * An ad's web page in a full-screen dialog over the ad screen, with a close button; its listener hears how the page
 * loads.
 */
public class WebViewDialog extends BaseDialogFragment {

    public ADWebView webView;
    public ADWebView.WebViewListener listener;

    public static WebViewDialog newInstance(String url) {
        WebViewDialog dialog = new WebViewDialog();
        Bundle args = new Bundle();
        args.putString("url", url);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        webView = new ADWebView(getActivity());
        String url = getArguments().getString("url");
        // Copied once; setting the dialog's listener after the view exists does not reach the
        // page, and a recreated fragment starts with a null listener.
        webView.listener = listener;
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(getActivity());
        close.setText("关闭");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(0x99000000);
        close.setPadding(24, 12, 24, 12);
        // Dismisses without state loss checks, so a tap after the host activity has saved its
        // state still closes the dialog instead of throwing.
        close.setOnClickListener(v -> dismissAllowingStateLoss());
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        webView.loadUrl(url);
        return root;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.listener = null;
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
