/*
 * Holds app-wide settings as static fields, plus helpers for status-bar setup, starting
 * UuzoService, waking the app through an alarm and JobScheduler, reading and writing string
 * preferences, and building file paths and URIs. The server address fields take their defaults
 * unless the matching JVM system property is set. APPIsRun and APPIsShow are read by
 * ForPushActivity to decide whether to broadcast a push payload or launch MainActivity.
 */
package com.android.uuzocar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;

import com.cynoria.uuzodll.Common;
import com.cynoria.uuzodll.ExitApplication;

import java.io.File;

public class Config
{
    public static String APPType="UuzoCar";
    public static String ServiceUrl=System.getProperty("ServiceUrl","https://s.vendor.example/");    //初始服务地址
    /**
     * All four ServiceUrl fields read the same "ServiceUrl" property, so when it is set they all
     * get that one value; only the defaults differ.
     */
    public static String ServiceUrl_1=System.getProperty("ServiceUrl","https://s.vendor.example/");
    public static String ServiceUrl_2=System.getProperty("ServiceUrl","http://203.0.113.10:806/");
    public static String ServiceUrl_3=System.getProperty("ServiceUrl","http://s.vendor.example/");
    public static Boolean APPIsRun=false;
    public static Boolean APPIsShow=false;
    public static String XGPushID="";
    public static String ServerIP=System.getProperty("ServerIP","s.vendor.example");
    /**
     * Same pattern as the URLs: one "ServerIP" property overrides all four fields.
     */
    public static String ServerIP_1=System.getProperty("ServerIP","s.vendor.example");
    public static String ServerIP_2=System.getProperty("ServerIP","203.0.113.10");
    public static String ServerIP_3=System.getProperty("ServerIP","203.0.113.10");
    /**
     * Integer.getInteger returns 888 when the property is missing or not a valid integer.
     */
    public static int ServerPort=Integer.getInteger("ServerPort",888);
    public static String KFMail="cs@vendor.example";

    public static boolean IsReadTK=false;

    public static void SetStatusBar(Activity ac)
    {
        SetStatusBar(ac,"");
    }
    public static void SetStatusBar(Activity ac,String color)
    {
        Common.SetStatusBar(ac,color);
        // Also registers the activity with the ExitApplication singleton, so every screen that
        // calls this is tracked there.
        ExitApplication.getInstance().addActivity(ac);
    }
    public static void CheckAndStartServie(Context mContext)
    {
        try
        {
            // startService can throw, for example when called from the background on newer Android
            // versions; the exception is swallowed.
            mContext.startService(new Intent(mContext,UuzoService.class));
        }
        catch (Exception ex){ }
    }
    public static void StartAlarmManager(Context mContext)
    {
        if(mContext==null) return;
        try
        {
            Intent intent = new Intent(mContext, SystemBroadcastReceiver.class);
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // Request code 0 and the same intent each time yield a matching PendingIntent, so the
            // cancel below removes any earlier alarm and only one stays pending.
            PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            AlarmManager am=(AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            if(am!=null)
            {
                am.cancel(pIntent);
                // A one-shot exact alarm 60,000 ms from now on the elapsed-time clock, able to
                // wake the device; it does not repeat by itself.
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1 * 60 * 1000, pIntent);
            }
        }
        catch (Exception ex){ }
    }
    public static void StartJobService(Context mContext)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mContext != null)
            {
                JobScheduler js = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (js != null) {
                    // cancelAll removes every job this app has scheduled, not only the two below,
                    // before they are scheduled again.
                    js.cancelAll();

                    JobInfo.Builder builder = new JobInfo.Builder(888888871,
                            new ComponentName(mContext, UuzoJobService.class));//指定哪个JobService执行操作
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);//设置网络类型
                    builder.setPersisted(true);//设置设备重启时，执行该任务
                    builder.setRequiresCharging(false);//当插入充电器，执行该任务
                    builder.setRequiresDeviceIdle(false);//设备处于空闲状态时，执行该任务
                    // 15 * 1 * 60 * 1000 = 900,000 ms, or 15 minutes, which is also the shortest
                    // period the platform allows for periodic jobs on newer versions.
                    builder.setPeriodic(15 * 1 * 60 * 1000);//间隔指定毫秒
                    // setPersisted needs the boot-completed permission; without it, schedule
                    // throws and the catch below swallows the exception.
                    js.schedule(builder.build());

                    // A second job with another id, identical except that it requires charging.
                    builder = new JobInfo.Builder(888888872,
                            new ComponentName(mContext, UuzoJobService.class));//指定哪个JobService执行操作
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);//设置网络类型
                    builder.setPersisted(true);//设置设备重启时，执行该任务
                    builder.setRequiresCharging(true);//当插入充电器，执行该任务
                    builder.setRequiresDeviceIdle(false);//设备处于空闲状态时，执行该任务
                    builder.setPeriodic(15 * 1 * 60 * 1000);//间隔指定毫秒
                    js.schedule(builder.build());
                }
            }
        }
        catch (Exception ex){ }
    }

    public static String GetData_String(Context ThisContext, String VarName)
    {
        // Reads from the private preferences file "data"; a missing key gives an empty string.
        return ThisContext.getSharedPreferences("data", Context.MODE_PRIVATE).getString(VarName, "");
    }
    public static void SetData_String(Context ThisContext, String VarName, String Value)
    {
        // apply writes asynchronously, so the value is visible to GetData_String at once but
        // reaches disk later.
        ThisContext.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString(VarName, Value).apply();
    }

    public static String DirPath(Context ThisContext)
    {
        // File drops the trailing separator; if GetSDCardPath returns /x, the result is
        // /x/UuzoCar.
        return new File(Common.GetSDCardPath(ThisContext) + "/" + Config.APPType + "/").getAbsolutePath();
    }

    public static Uri GetFileUri(Context ThisContext, File File)
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            return FileProvider.getUriForFile(ThisContext, "com.android.uuzocar.fileprovider", File);
        else
            return Uri.fromFile(File);
    }
}
