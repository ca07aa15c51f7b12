/*
 * Scheduled job whose only work is calling Config.CheckAndStartServie, with any exception
 * swallowed.
 */
package com.android.uuzocar;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class UuzoJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i("UuzoJobService", "执行了onStartJob方法");
        try {
            Config.CheckAndStartServie(getApplicationContext());
        } catch (Exception e) {

        }
        // False reports that the work finished synchronously, so jobFinished is never needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.i("UuzoJobService", "执行了onStopJob方法");
        // False asks the system not to reschedule a stopped job.
        return false;
    }
}
