/*
 * Application entry point. It enables multidex before startup, loads the saved profile into
 * UserInfo, asks Config to check and start its service, alarm and job, and then starts crash
 * reporting.
 */
package com.android.uuzocar;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.tencent.bugly.crashreport.CrashReport;

public class UuzoApplication extends MultiDexApplication {
    private static String bugly_id = "YOUR_BUGLY_APP_ID";
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity starts, so checks such as UserInfo.ID == 0 see the saved login.
        UserInfo.Init(UuzoApplication.this);
        //检测服务是否运行，未运行则启动
        Config.CheckAndStartServie(getApplicationContext());
        Config.StartAlarmManager(getApplicationContext());
        Config.StartJobService(getApplicationContext());
        //Bugly
        CrashReport.initCrashReport(getApplicationContext(), bugly_id, false);

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded.
        MultiDex.install(base);
    }
}
