/*
 * Shows a tutorial menu for logged-in users, where each of three rows opens WebActivity with a
 * title and a help page address; the screen closes at once when UserInfo.ID is 0.
 */
package com.android.uuzocar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynoria.uuzodll.UuzoImageView;

import java.util.Date;

public class TechActivity extends Activity {
    Context ThisContext;
    TextView app_title_center,app_title_right2;
    UuzoImageView app_title_left,app_title_right;
    LinearLayout  widget_1,widget_2,widget_3;
    Boolean IsDestroy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tech);
        Config.SetStatusBar(this);
        IsDestroy = false;
        ThisContext = this;

        app_title_center = (TextView) findViewById(R.id.app_title_center);
        app_title_left = (UuzoImageView) findViewById(R.id.app_title_left);
        app_title_right = (UuzoImageView) findViewById(R.id.app_title_right);
        app_title_right2 = (TextView) findViewById(R.id.app_title_right2);

        app_title_right.setVisibility(View.GONE);
        app_title_right2.setVisibility(View.GONE);

        app_title_center.setText("教程");
        app_title_left.setImageResource(R.drawable.back);
        app_title_left.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            finish();
        }});

        // No logged-in user means the screen closes before the rows get their handlers.
        if(UserInfo.ID==0) {
            finish();
            return;
        }

        widget_1 = (LinearLayout) findViewById(R.id.widget_1);
        widget_2 = (LinearLayout) findViewById(R.id.widget_2);
        widget_3 = (LinearLayout) findViewById(R.id.widget_3);

        // Each row passes a title and a URL with the current millisecond time appended, so every
        // opening requests a distinct address. The titles mean phone binding tutorial, phone
        // settings tutorial and use cases.
        widget_1.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Intent mIntent = new Intent(ThisContext, WebActivity.class);
            mIntent.putExtra("Title", "手机绑定教程");
            mIntent.putExtra("Url",  "https://portal.example/Tech_Car?"+new Date().getTime());
            startActivity(mIntent);
        }});

        widget_2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Intent mIntent = new Intent(ThisContext, WebActivity.class);
            mIntent.putExtra("Title", "手机设置教程");
            mIntent.putExtra("Url",  "https://portal.example/APPSet_Car?"+new Date().getTime());
            startActivity(mIntent);
        }});

        widget_3.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Intent mIntent = new Intent(ThisContext, WebActivity.class);
            mIntent.putExtra("Title", "使用场景");
            mIntent.putExtra("Url",  "https://portal.example/UseCase?"+new Date().getTime());
            startActivity(mIntent);
        }});


    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        IsDestroy = true;
    }
    /**
     * Only the default start handling runs; unlike MemberSafeActivity, nothing is rechecked here.
     */
    @Override
    public void onStart() {
        super.onStart();
    }
}
