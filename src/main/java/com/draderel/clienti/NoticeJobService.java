/*
 * Runs NativeAlerts.check on a background thread for each scheduled job and reports the result on
 * the main thread, asking the scheduler to retry when the check fails.
 */
package com.draderel.clienti;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class NoticeJobService extends JobService {
    private final Handler main = new Handler(Looper.getMainLooper());
    private JobParameters active;
    private Thread worker;

    @Override
    public boolean onStartJob(JobParameters job) {
        if (!NativeAlerts.enabled(this)) return false;
        // The job's network is available only on API 28 and later; older releases pass null.
        Network network = Build.VERSION.SDK_INT >= 28 ? job.getNetwork() : null;
        active = job;
        worker = new Thread(() -> {
            boolean retry = !NativeAlerts.check(getApplicationContext(), network);
            main.post(() -> {
                // A completion arriving after onStopJob, or after a newer job replaced this one,
                // is dropped, so jobFinished never runs for a stopped job.
                if (active != job) return;
                worker = null;
                active = null;
                jobFinished(job, retry);
            });
        }, "Officina-Notifiche");
        worker.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        if (active != job) return false;
        active = null;
        if (worker != null) worker.interrupt();
        worker = null;
        // The stopped job is rescheduled only while alerts are still enabled.
        return NativeAlerts.enabled(this);
    }
}
