/*
 * Runs the notification poll in the background as a persisted periodic job. schedule registers the
 * job once. The system then calls onStartJob, which hands checkAndNotify to a single-thread
 * executor and reports completion through jobFinished. The executor is shut down when the service
 * is destroyed.
 */
package id.web.hasnata.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * JobService yang dijadwalkan oleh Android secara periodic setiap 15 menit
 * untuk memanggil NotificationHelper.checkAndNotify().
 */
public class NotificationJobService extends JobService {

    /**
     * A fixed id lets schedule find an already registered job through getPendingJob.
     */
    private static final int JOB_ID = 202611;
    // 15 menit = interval minimum Android
    private static final long INTERVAL_MS = 15 * 60 * 1000L;

    /**
     * A single thread runs this service's polls one at a time, and checkAndNotify is synchronized
     * as well.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Menjadwalkan job periodic jika belum terjadwal.
     */
    public static void schedule(Context context) {
        try {
            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // Hanya schedule jika belum ada job yang sama (hindari reset)
            JobInfo existing = js.getPendingJob(JOB_ID);
            // Returning here keeps an existing job's timing instead of rescheduling it.
            if (existing != null) return;

            JobInfo job = new JobInfo.Builder(JOB_ID,
                    new ComponentName(context, NotificationJobService.class))
                    // Hanya jalan kalau ada koneksi
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    // Periodic setiap INTERVAL_MS
                    .setPeriodic(INTERVAL_MS)
                    // Jadwal bertahan setelah reboot
                    .setPersisted(true)
                    .build();
            js.schedule(job);
        } catch (Throwable ignored) { }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Job dipanggil di main thread — jangan blokir, pindahkan ke background
        executor.execute(() -> {
            try {
                // jobFinished runs in the finally block even if the poll throws; false means the
                // run is not reported as needing a retry.
                NotificationHelper.checkAndNotify(getApplicationContext());
            } finally {
                // Laporkan selesai ke sistem
                jobFinished(params, false);
            }
        });
        return true; // true = job berjalan secara async
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Return true = minta job diulang jika dihentikan sebelum selesai
        return true;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a poll that is still running, which can cut a network call short.
        executor.shutdownNow();
        super.onDestroy();
    }
}
