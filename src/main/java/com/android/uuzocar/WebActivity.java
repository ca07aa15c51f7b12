/*
 * Shows a web page in an in-app WebView, with the title and address taken from the "Title" and
 * "Url" extras of the starting intent and a back button that closes the screen.
 */
package com.android.uuzocar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cynoria.uuzodll.UuzoImageView;

public class WebActivity extends Activity {
    TextView app_title_center,app_title_right2;
    UuzoImageView app_title_left,app_title_right;
    WebView widget_0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);
        Config.SetStatusBar(this);

        app_title_center = (TextView) findViewById(R.id.app_title_center);
        app_title_left = (UuzoImageView) findViewById(R.id.app_title_left);
        app_title_right = (UuzoImageView) findViewById(R.id.app_title_right);
        app_title_right2 = (TextView) findViewById(R.id.app_title_right2);

        // This screen's header uses only the left back button and the centre title.
        app_title_right.setVisibility(View.GONE);
        app_title_right2.setVisibility(View.GONE);

        app_title_center.setText(getIntent().getStringExtra("Title"));
        app_title_left.setImageResource(R.drawable.back);
        app_title_left.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            finish();
        }});

        widget_0 = (WebView) findViewById(R.id.widget_0);
        // Setting a WebViewClient keeps links opening inside this WebView instead of handing them
        // to another app.
        widget_0.setWebViewClient(new WebViewClient());
        // The address comes straight from the intent, so the caller decides which page is shown.
        widget_0.loadUrl(getIntent().getStringExtra("Url"));
    }
}
