/*
 * The app's start in Robolectric, its host here (see the README): the stub shop must listen where
 * tokoku.baseUrl points. It plays the launcher, the user and JobScheduler, prints what the app
 * shows, and asserts nothing. Its name keeps it out of the default test run.
 */
package id.web.hasnata.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher opens the app; the user taps Allow on the notification prompt.
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        System.out.println("Page shown: " + shadowOf(AppTest.webView(activity)).getLastLoadedUrl());
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            System.out.println("Job registered: " + job.getId() + " " + job.getService().getClassName()
                    + ", every " + job.getIntervalMillis() / 60000 + " min, persisted " + job.isPersisted());
        }

        // JobScheduler runs the registered job and waits for jobFinished.
        System.out.println("Job finished: " + AppTest.runJob());

        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification [" + n.getChannelId() + "] "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> tap opens "
                    + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("target_url"));
        }
    }
}
