/*
 * Shows an about screen with a title bar whose left button closes it, and rows that open an app
 * store page, three web pages in WebActivity, or a mail composer. onCreate binds the title views,
 * closes the screen when UserInfo.ID is 0, then binds the rows and attaches click handlers.
 * onStart fills the version and support mail texts into fixed child positions of those rows. The
 * mail row reads its address back from the text onStart wrote, so the two stay in step.
 */
package com.android.uuzocar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynoria.uuzodll.Common;
import com.cynoria.uuzodll.UuzoImageView;

import java.util.Date;

public class AboutActivity extends Activity
{
    LinearLayout widget_0,widget_2,widget_4,widget_5,widget_6,widget_7,widget_8;
    TextView app_title_center;
    UuzoImageView app_title_left,app_title_right;
    TextView app_title_right2;
    /**
     * False from onCreate until onDestroy sets it true.
     */
    Boolean IsDestroy=false;
    /**
     * Holds the activity itself so the anonymous listeners below can pass a Context; inside them,
     * this refers to the listener, not the activity.
     */
    Context ThisContext;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Config.SetStatusBar(this);
        IsDestroy=false;
        ThisContext=this;

        app_title_center =(TextView)findViewById(R.id.app_title_center);
        app_title_left =(UuzoImageView)findViewById(R.id.app_title_left);
        app_title_right =(UuzoImageView)findViewById(R.id.app_title_right);
        app_title_right2=(TextView)findViewById(R.id.app_title_right2);
        // Both right-side title controls are hidden, leaving only the back button and the centred
        // title.
        app_title_right.setVisibility(View.GONE);app_title_right2.setVisibility(View.GONE);
        app_title_center.setText("关于"+getString(R.string.app_name));
        app_title_left.setImageResource(R.drawable.back);
        app_title_left.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Leaves before the rows are looked up, so on this path every widget_ field stays null;
        // onStart repeats the check for that reason.
        if (UserInfo.ID==0) {finish();return;}

        widget_0 =(LinearLayout)findViewById(R.id.widget_0);
        widget_2 =(LinearLayout)findViewById(R.id.widget_2);
        widget_4 =(LinearLayout)findViewById(R.id.widget_4);
        widget_5 =(LinearLayout)findViewById(R.id.widget_5);
        widget_6 =(LinearLayout)findViewById(R.id.widget_6);
        widget_7 =(LinearLayout)findViewById(R.id.widget_7);
        widget_8 =(LinearLayout)findViewById(R.id.widget_8);

        widget_2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // flg records whether any store launch got as far as startActivity; exceptions are
                // swallowed, so a failure leaves it false and control moves to the next step.
                Boolean flg=false;
                try
                {
                    String samsungAppsPkgName="com.sec.android.app.samsungapps";
                    // First choice is the store app named by samsungAppsPkgName, launched by
                    // explicit class with this app's package id in the URL, and only when that
                    // package is installed.
                    if(Common.IsInstall(ThisContext,samsungAppsPkgName))
                    {
                        Intent samsungAppsIntent = new Intent();
                        samsungAppsIntent.setClassName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main");
                        samsungAppsIntent.setData(Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + getPackageName()));
                        startActivity(samsungAppsIntent);
                        flg=true;
                    }
                }
                catch (Exception e) { }
                if(!flg)
                {
                    try
                    {
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(intent, "请选择应用商店"));
                        flg=true;
                    }
                    catch(Exception ex){ }
                }
                if(!flg) Common.DisplayToast(ThisContext,"你的手机没有安装应用商店");
            }
        });
        widget_4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent tmpIntent=new Intent(ThisContext,WebActivity.class);
                tmpIntent.putExtra("Title","示例软件许可及服务协议");
                // Appends the current epoch milliseconds as the query, so the URL differs on every
                // tap.
                tmpIntent.putExtra("Url","https://vendor.example/TK?"+(new Date()).getTime());
                startActivity(tmpIntent);
            }
        });
        widget_5.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent tmpIntent=new Intent(ThisContext,WebActivity.class);
                tmpIntent.putExtra("Title","示例隐私保护指引");
                tmpIntent.putExtra("Url","https://vendor.example/YinSi?"+(new Date()).getTime());
                startActivity(tmpIntent);
            }
        });
        widget_6.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent tmpIntent=new Intent(ThisContext,WebActivity.class);
                tmpIntent.putExtra("Title","关于我们");
                tmpIntent.putExtra("Url","https://vendor.example/About?"+(new Date()).getTime());
                startActivity(tmpIntent);
            }
        });
        widget_7.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Reads the address from child 1 of widget_7, which onStart filled from
                    // Config.KFMail, and trims surrounding spaces; any exception while building or
                    // starting the chooser ends in the toast in the catch.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + ((TextView)widget_7.getChildAt(1)).getText().toString().trim()));
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {((TextView)widget_7.getChildAt(1)).getText().toString().trim()});
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(intent, "请选择邮件发送软件"));
                }
                catch(Exception ex){ Common.DisplayToast(ThisContext,"你的手机没有安装邮件发送软件"); }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IsDestroy=true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // This check is needed because the widget_ fields are null when onCreate finished early.
        // The lookups below depend on the layout's child order: index 2 of widget_0, and index 1
        // of widget_7 and widget_8.
        if (UserInfo.ID==0) {finish();return;}
        ((TextView)widget_0.getChildAt(2)).setText("Version "+ Common.VersionName(ThisContext));
        ((TextView)widget_7.getChildAt(1)).setText(Config.KFMail);
        ((TextView)widget_8.getChildAt(1)).setText(Common.VersionName(ThisContext));
    }

}
