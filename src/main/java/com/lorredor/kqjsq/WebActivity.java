/*
 * Shows either an HTML string or a web address in a WebView, chosen by the "type" intent extra;
 * the "extra" extra carries the content and "data" carries the title handed to the base init().
 */
package com.lorredor.kqjsq;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends BaseActivity {

    /**
     * Values for the "type" extra; any value other than TYPE_CONTENT takes the URL branch, and a
     * missing extra defaults to TYPE_CONTENT.
     */
    public static final int TYPE_CONTENT = 0x01;
    public static final int TYPE_URL = 0x02;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        String title = getIntent().getStringExtra("data");
        init(title);
    }

    @Override
    protected void init(String title) {
        super.init(title);
        WebView webView = findViewById(R.id.content);
        int type = getIntent().getIntExtra("type", TYPE_CONTENT);
        if (type == TYPE_CONTENT) {
            findViewById(R.id.web_prog).setVisibility(View.GONE);
            webView.loadData(getIntent().getStringExtra("extra"), "text/html", "utf-8");
        } else {
            findViewById(R.id.web_prog).setVisibility(View.GONE);
            webView.loadUrl(getIntent().getStringExtra("extra"));
            webView.setWebViewClient(new WebViewClient());
        }
    }

}
