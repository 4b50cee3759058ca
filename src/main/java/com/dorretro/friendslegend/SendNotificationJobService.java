/*
 * Job run by the periodic schedule from setJobSchedule; each run calls a_2.b and then checkTimer,
 * which does its work inside this call.
 */
package com.dorretro.friendslegend;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;

import d.f.d.a_2;

@SuppressLint("NewApi")
public class SendNotificationJobService extends JobService {
    /**
     * Also the base of every notification id, which is jobId + type.
     */
    public static final int jobId = 10001010;

    @Override
    public boolean onStartJob(JobParameters params) {
        a_2.b(this);
        NotificationSender.checkTimer( this );
        
        // Returning false tells the scheduler the work finished within this call.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
