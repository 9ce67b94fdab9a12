/*
 * Checks the notification, badge and push paths of the runtime under Robolectric.
 * OMNotificationHelper turns a JSON description into a posted notification with actions. It can
 * also schedule that notification as a job on OMJobSchedulerService, which later hands it to
 * OMIntentService's job for posting. OMBadgeManager broadcasts a badge count. A push broadcast is
 * posted while no activity is resumed, and is passed to native code once the application is
 * loaded. A background action loads the application and launches it in the background. The static
 * resumed flag of OMActivityLifecycleHandler is forced false around every test and restored
 * afterwards.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.jalsator.runtime.host.Host;
import com.jalsator.runtime.host.JobSchedulerHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** Jobs 10 to 13: local notifications, badge, push, background launch. */
@RunWith(RobolectricTestRunner.class)
public class OMNotificationPushJobsTest {
    /**
     * Intent extra from which the notification JSON is read.
     */
    private static final String JSON_KEY = "com.jalsator.runtime.notificationJson";
    private static final String DEFAULT_CHANNEL = "com.facebook.notificationchannel.default";
    /**
     * Every notification is posted under this id with its systemIdentifier as the tag, so the tag
     * alone finds it.
     */
    private static final int NOTIFICATION_ID = 87376684;
    /**
     * Job id whose pending work carries notifications for OMIntentService to post.
     */
    private static final int INTENT_SERVICE_JOB = 56243;

    private boolean mResumed;

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Before
    public void noActivityResumed() throws Exception {
        // Saved because the static flag outlives each test; it is put back in restoreResumed.
        mResumed = field(OMActivityLifecycleHandler.class, "sResumed").getBoolean(null);
        // The push path posts only while no activity is resumed, so every test starts from that
        // state.
        field(OMActivityLifecycleHandler.class, "sResumed").setBoolean(null, false);
    }

    @After
    public void restoreResumed() throws Exception {
        field(OMActivityLifecycleHandler.class, "sResumed").setBoolean(null, mResumed);
    }

    /**
     * The tag becomes systemIdentifier. The first action opens an activity, and the second, with
     * isBackground 1, goes to a service. Title and tag are spliced in without escaping, so they
     * must not hold a quote or a backslash.
     */
    private static String json(String tag, String title) {
        return "{\"contentTitle\":\"" + title + "\",\"contentText\":\"Body\",\"bigText\":\"Long body\","
            + "\"systemIdentifier\":\"" + tag + "\",\"actions\":[{\"identifier\":\"open\",\"title\":\"Open\"},"
            + "{\"identifier\":\"later\",\"title\":\"Later\",\"isBackground\":1}]}";
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification posted(Context context, String tag) {
        return shadowOf(notifications(context)).getNotification(tag, NOTIFICATION_ID);
    }

    /**
     * True if any recorded native call begins with the prefix; callers pass a method name with its
     * opening parenthesis so that longer names do not match.
     */
    private static boolean called(String prefix) {
        for (String call : Host.nativeCalls()) {
            if (call.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void jsonNotificationIsPostedWithTitleBodyStyleAndTwoActionsOnTheDefaultChannel() {
        Application app = Host.loadApplication();

        // Returns true once the notification has been posted.
        assertTrue(OMNotificationHelper.parseAndDisplayNotification(new Intent().putExtra(JSON_KEY, json("n1", "Title"))));

        assertEquals(1, shadowOf(notifications(app)).size());
        Notification notification = posted(app, "n1");
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Long body", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(2, notification.actions.length);
        assertEquals("Open", notification.actions[0].title.toString());
        assertEquals("Later", notification.actions[1].title.toString());
        PendingIntent open = notification.actions[0].actionIntent;
        // A foreground action opens an activity and a background one starts a service. Each saved
        // intent's action joins the kind, the tag and the action identifier with colons.
        assertTrue(shadowOf(open).isActivityIntent());
        assertEquals("localNotificationLaunch:n1:open", shadowOf(open).getSavedIntent().getAction());
        PendingIntent later = notification.actions[1].actionIntent;
        assertTrue(shadowOf(later).isServiceIntent());
        assertEquals("localNotificationBackgroundLaunch:n1:later", shadowOf(later).getSavedIntent().getAction());
        // From Android 8 on, a notification on a channel that does not exist is dropped.
        assertEquals(DEFAULT_CHANNEL, notification.getChannelId());
        // The helper creates the default channel itself when it posts.
        assertNotNull(notifications(app).getNotificationChannel(DEFAULT_CHANNEL));
    }

    @Test
    public void scheduledNotificationsArePostedByTheirJobsTheRepeatingOneIsScheduledAgainAndCancelRemovesThem()
            throws Exception {
        Application app = Host.loadApplication();
        // Replaces the JobScheduler so the test can list pending jobs, inspect their work and run
        // them on demand.
        final JobSchedulerHost jobs = JobSchedulerHost.install(app);
        // One minute ahead. The latency check below allows up to 5 s to pass between this line and
        // scheduling.
        long at = System.currentTimeMillis() + 60000;

        OMNotificationHelper.scheduleTimeNotification(json("once", "Once"), "once", new Bundle(), at);
        // The trailing true makes this notification repeat.
        OMNotificationHelper.scheduleTimeNotification(json("daily", "Daily"), "daily", new Bundle(), at, true);

        List<JobInfo> pending = jobs.getAllPendingJobs();
        assertEquals(2, pending.size());
        // Pending jobs are taken in scheduling order, with the one-shot job first.
        JobInfo once = pending.get(0);
        final JobInfo repeating = pending.get(1);
        for (JobInfo job : pending) {
            assertEquals(OMJobSchedulerService.class.getName(), job.getService().getClassName());
            // The minimum latency is the time left until at, so it lies between 55 s and 60 s.
            assertTrue(job.getMinLatencyMillis() > 55000 && job.getMinLatencyMillis() <= 60000);
        }
        assertEquals(0, shadowOf(notifications(app)).size());

        jobs.run(once.getId());
        jobs.run(repeating.getId());
        // Running the repeating job schedules its next run off the test thread, so await polls
        // until the job is pending again.
        JobSchedulerHost.await("repetition", () -> jobs.getPendingJob(repeating.getId()) != null);

        assertNull(jobs.getPendingJob(once.getId()));
        JobInfo next = jobs.getPendingJob(repeating.getId());
        long interval = repeating.getExtras().getLong("repeatInterval");
        // The next run is the previous wall time plus repeatInterval: with T and I, the new job
        // holds T + I.
        assertEquals(repeating.getExtras().getLong("nextRepeatWallTimeUTC") + interval,
            next.getExtras().getLong("nextRepeatWallTimeUTC"));
        // The first run is still about 60 000 ms away, so the new latency is roughly I + 60 000 ms
        // and exceeds I.
        assertTrue(next.getMinLatencyMillis() > interval);
        // The rescheduled job carries one work item of its own.
        assertEquals(1, jobs.pendingWork(repeating.getId()).size());

        // Each job handed its notification to OMIntentService's job, which posts them.
        assertEquals(2, jobs.pendingWork(INTENT_SERVICE_JOB).size());
        // Running that job posts both notifications.
        jobs.run(INTENT_SERVICE_JOB);
        assertEquals("Once", posted(app, "once").extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(posted(app, "daily"));

        // Cancelling by tag removes both the pending repeat and the posted notification, and
        // leaves the other notification in place.
        OMNotificationHelper.cancelNotification("daily");
        assertNull(jobs.getPendingJob(repeating.getId()));
        assertNull(posted(app, "daily"));
        assertNotNull(posted(app, "once"));
        OMNotificationHelper.cancelAllNotifications();
        assertEquals(0, shadowOf(notifications(app)).size());
    }

    @Test
    public void badgeCountIsSentToTheHomeLauncher() throws Exception {
        Application app = Host.loadApplication();
        // The badge library keeps its chosen badger and component in static fields. They are saved
        // here and restored in finally, so later tests see them unchanged.
        Field badger = field(me.leolin.shortcutbadger.ShortcutBadger.class, "sShortcutBadger");
        Field component = field(me.leolin.shortcutbadger.ShortcutBadger.class, "sComponentName");
        Object savedBadger = badger.get(null);
        Object savedComponent = component.get(null);
        try {
            // Clearing the badger makes the library choose one again from the home launcher
            // resolved below.
            badger.set(null, null);
            ResolveInfo home = new ResolveInfo();
            home.activityInfo = new ActivityInfo();
            home.activityInfo.packageName = "com.example.home";
            home.activityInfo.name = "com.example.home.Home";
            // The library looks up the home launcher and needs the badge broadcast to resolve
            // before it sends a count.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.intent.action.BADGE_COUNT_UPDATE"), home);

            OMBadgeManager.setBadgeCount(5);

            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // The last broadcast sent is taken as the badge update; it names the app's package and
            // OMActivity as the badged class.
            Intent badge = sent.get(sent.size() - 1);
            assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
            assertEquals(5, badge.getIntExtra("badge_count", -1));
            assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
            assertEquals(OMActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        } finally {
            badger.set(null, savedBadger);
            component.set(null, savedComponent);
        }
    }

    @Test
    public void registeredPushIsPostedWhileNoActivityIsResumedAndHandedToNativeOnceLoadedUnregisteredIsIgnored() {
        // Installed but not loaded, so the receiver runs without the native application.
        Application app = Host.install();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
            .putExtra("aps", "{\"notificationJson\":" + JSONObject.quote(json("push", "Push")) + "}");
        Host.clearNativeCalls();

        app.sendOrderedBroadcast(new Intent(push), null);
        Host.idle();
        // Without sharedprefs_is_registered set in the app's preferences, the push is dropped.
        assertEquals("not registered", 0, shadowOf(notifications(app)).size());

        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
            .putBoolean("sharedprefs_is_registered", true).commit();
        app.sendOrderedBroadcast(new Intent(push), null);
        Host.idle();
        assertEquals("Push", posted(app, "push").extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The application is not loaded, so the push is only posted and never passed to native
        // code.
        assertFalse(called("OMApplication._handleIntent("));
        assertFalse(OMApplication.isApplicationLoaded());

        // Once the application is loaded, the same push also goes to _handleIntent.
        Host.loadApplication();
        app.sendOrderedBroadcast(new Intent(push), null);
        Host.idle();
        assertTrue(Host.nativeCalls().toString(), called("OMApplication._handleIntent("));
    }

    @Test
    public void backgroundActionLoadsTheAppAndLaunchesItInTheBackgroundOrHandsTheIntentToALoadedApp()
            throws Exception {
        Application app = Host.install();
        // The process was started for the notification's job, which initialised the application.
        OMApplication.init(app, app.getClassLoader(), null);
        assertTrue(OMNotificationHelper.parseAndDisplayNotification(new Intent().putExtra(JSON_KEY, json("bg", "Bg"))));
        Host.clearNativeCalls();
        // Clearing recorded calls and started services leaves only what the action triggers.
        shadowOf(app).clearStartedServices();

        // The background action's PendingIntent starts OMIntentService.
        posted(app, "bg").actions[1].actionIntent.send();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OMIntentService.class.getName(), started.getComponent().getClassName());
        assertFalse(OMApplication.isApplicationLoaded());
        // Robolectric does not run a started service by itself, so the test builds one from the
        // captured intent and delivers the start.
        final OMIntentService service = Robolectric.buildService(OMIntentService.class, started).create()
            .startCommand(0, 1).get();
        // The service works off the test thread, so await polls first for the background launch
        // and then for the service stopping itself.
        JobSchedulerHost.await("background launch", () -> called("OMApplication._handleBackgroundLaunch("));
        JobSchedulerHost.await("stopSelf", () -> shadowOf(service).isStoppedBySelf());
        assertTrue(OMApplication.isApplicationLoaded());
        // faultyLoad is among the recorded calls, so the service loaded the application itself.
        assertTrue(called("OMApplication.faultyLoad("));
        assertFalse(called("OMApplication._handleIntent("));

        // With the application now loaded, the same action is handed to _handleIntent instead of a
        // background launch.
        posted(app, "bg").actions[1].actionIntent.send();
        Robolectric.buildService(OMIntentService.class, shadowOf(app).getNextStartedService()).create()
            .startCommand(0, 2);
        JobSchedulerHost.await("intent to the loaded app", () -> called("OMApplication._handleIntent("));
    }
}
