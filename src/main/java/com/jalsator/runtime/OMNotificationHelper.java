package com.jalsator.runtime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * Helper class for local notifications.
 */
public class OMNotificationHelper
{
    // Bundle keys for JSON data.
    private static final String BUNDLE_JSON_KEY = "com.jalsator.runtime.notificationJson";
    private static final String BUNDLE_LOCAL_NOTIFICATION_BYTES_KEY = "com.jalsator.runtime.localNotification";
    private static final String BUNDLE_REMOTE_NOTIFICATION_KEY = "com.jalsator.runtime.remoteNotification";
    private static final String BUNDLE_REMOTE_JSON_KEY = "notificationJson";
    private static final String BUNDLE_ACTION_IDENTIFIER_KEY = "com.jalsator.runtime.notification.actionIdentifier";

    // JSON keys for notification builder.
    private static final String ACTIONS = "actions";
    private static final String ACTION_IDENTIFIER = "identifier";
    private static final String ACTION_TITLE = "title";
    private static final String AUTOCANCEL = "autoCancel";
    private static final String BADGE = "badge";
    private static final String CONTENT_INFO = "contentInfo";
    private static final String CHANNEL_ID = "channelId";
    private static final String CONTENT_TEXT = "contentText";
    private static final String CONTENT_TITLE = "contentTitle";
    private static final String DEFAULTS = "defaults";
    private static final String LIGHT_ARGB = "lightArgb";
    private static final String LIGHT_MS_ON = "lightMsOn";
    private static final String LIGHT_MS_OFF = "lightMsOff";
    private static final String NUMBER = "number";
    private static final String ONGOING = "ongoing";
    private static final String ONLY_ALERT_ONCE = "onlyAlertOnce";
    private static final String PRIORITY = "priority";
    private static final String SHOW_WHEN = "showWhen";
    private static final String PROGRESS_CURRENT = "currentProgress";
    private static final String PROGRESS_MAXIMUM = "maxProgress";
    private static final String PROGRESS_IS_INDETERMINATE = "isProgressIndeterminate";
    private static final String COLOR = "color";
    private static final String TICKER = "ticker";
    private static final String USES_CHRONOMETER = "usesChronometer";
    private static final String WHEN = "when";
    private static final String VISIBILITY = "visibility";
    private static final String SMALL_ICON_NAME = "smallIconName";
    private static final String LARGE_ICON_PATH = "largeIconPath";
    private static final String SHOULD_LAUNCH_IN_BACKGROUND = "isBackground";
    private static final String BIG_PICTURE_PATH = "bigPicture";
    private static final String BIG_TEXT = "bigText";
    private static final String BIG_CONTENT_TITLE = "bigContentTitle";
    private static final String INBOX_LINES = "inboxLines";
    private static final String SUMMARY_TEXT = "summaryText";
    private static final String SUBTITLE = "subTitle";
    private static final String SYSTEM_ID = "systemIdentifier";
    private static final String VIBRATE = "vibrate";

    // Channel used when the JSON names none.
    private static final String DEFAULT_CHANNEL_ID = "com.facebook.notificationchannel.default";

    // Notification ID used for all notifications posted by this helper.
    private static final int USER_NOTIFICATION_ID = 87376684;

    public static final String LOCAL_NOTIFICATION_DISPLAY_ACTION_PREFIX = "localNotificationDisplay:";
    public static final String LOCAL_NOTIFICATION_LAUNCH_ACTION_PREFIX = "localNotificationLaunch:";
    public static final String LOCAL_NOTIFICATION_BACKGROUND_LAUNCH_ACTION_PREFIX = "localNotificationBackgroundLaunch:";

    /**
     * Get the Resources ID of the specified small icon in the app resources, or
     * the application icon if the small icon is null or can't be found
     * @param smallIconName Small icon name
     * @return Resources ID of the small icon, or application icon if relevant
     */
    private static int getSmallIconIdentifier(String smallIconName)
    {
        Context context = OMApplication.getApplicationContext();
        String packageName = context.getPackageName();

        int iconID = 0;
        if (smallIconName != null) {
            iconID = context.getResources().getIdentifier(smallIconName, "drawable", packageName);
        }
        // getIdentifier returns 0 when no drawable has that name. The app icon is used instead,
        // and that can also be 0 if the app has no icon.
        if (iconID == 0) {
            iconID = context.getApplicationInfo().icon;
        }

        return iconID;
    }

    /**
     * Get Bitmap from file path or URL
     * @param largeIconPath Bitmap file path or URL
     * @return Bitmap, or null if none could be obtained
     */
    private static Bitmap getBitmapFromFileOrUrl(String largeIconPath) {
        Bitmap bitmap = null;
        if (largeIconPath != null) {
            // decodeFile returns null when the path is not a readable image, and only then is the
            // string tried as a URL. A plain path that is not a URL throws MalformedURLException,
            // an IOException, so it is logged here and null is returned.
            bitmap = BitmapFactory.decodeFile(largeIconPath);
            if (bitmap == null) {
                // Couldn't decode as a file, try as a URL
                HttpURLConnection httpURLConnection = null;
                try {
                    URL url = new URL(largeIconPath);
                    // The download runs on the calling thread.
                    httpURLConnection = (HttpURLConnection)url.openConnection();
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.connect();
                    InputStream inputStream = httpURLConnection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (IOException ex) {
                    Log.e("jalsator", "Unable to download large icon from url", ex);
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Resize a Bitmap to fit into the dimension for the notification large
     * icon if required
     * @param bitmap Bitmap icon to resize
     * @return Resized Bitmap icon
     */
    private static Bitmap resizeBitmap(Bitmap bitmap) {
        Context context = OMApplication.getApplicationContext();
        Resources resources = context.getResources();

        // Resize icon to correct size for notifications
        if (bitmap != null) {
            final int targetHeight = (int)resources.getDimension(android.R.dimen.notification_large_icon_height);
            final int targetWidth = (int)resources.getDimension(android.R.dimen.notification_large_icon_width);
            final int bitmapHeight = bitmap.getHeight();
            final int bitmapWidth = bitmap.getWidth();
            int newHeight;
            int newWidth;
            // Scale by whichever side overflows its target more, keeping the aspect ratio so both
            // sides fit. With a 64x64 target, a 200x100 bitmap gives ratios 1.56 and 3.125, so
            // width becomes 64 and height 64*100/200 = 32. Smaller bitmaps are scaled up the same
            // way.
            if (bitmapHeight / (float) targetHeight > bitmapWidth / (float) targetWidth) {
                newHeight = targetHeight;
                newWidth = (int) (targetHeight * bitmapWidth / (float) bitmapHeight);
            } else {
                newWidth = targetWidth;
                newHeight = (int) (targetWidth * bitmapHeight / (float) bitmapWidth);
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        }
        return bitmap;
    }

    /**
     * Get large icon from file path or URL
     * @param largeIconPath Bitmap file path or URL
     * @return Large notification icon Bitmap, or null if none could be obtained
     */
    private static Bitmap getLargeIconFromFileOrUrl(String largeIconPath) {
        Bitmap largeIcon = getBitmapFromFileOrUrl(largeIconPath);
        largeIcon = resizeBitmap(largeIcon);
        return largeIcon;
    }

    /**
     * Get default large icon bitmap
     * @return Default large icon, or null if it could not be obtained
     */
    private static Bitmap getDefaultLargeIcon()
    {
        Context context = OMApplication.getApplicationContext();
        Resources resources = context.getResources();

        Bitmap largeIcon = BitmapFactory.decodeResource(resources, context.getApplicationInfo().icon);
        largeIcon = resizeBitmap(largeIcon);
        return largeIcon;
    }

    /**
     * Get the notification JSON string from the intent
     * @param startIntent Intent used to start the activity
     * @return Notification JSON string, or null if no data is available
     */
    private static String getNotificationJsonString(Intent startIntent) {
        Bundle startExtras = startIntent.getExtras();
        if (startExtras == null) {
            return null;
        }

        // Lookup order: a direct JSON string from a scheduled local notification, then a remote
        // payload wrapped by wrapExtrasInRemoteNotificationBundle.
        String notificationJsonString = startExtras.getString(BUNDLE_JSON_KEY);
        if (notificationJsonString != null) {
            // Straight JSON
            return notificationJsonString;
        }
        Bundle remoteNotificationBundle = startExtras.getBundle(BUNDLE_REMOTE_NOTIFICATION_KEY);
        if (remoteNotificationBundle == null) {
            // No JSON data
            return null;
        }

        JSONObject apsObj;
        // "aps" holds a JSON string. If it is missing, the whole payload is read from
        // "notification" or else "data", and its "aps" member is used.
        String apsJsonString = remoteNotificationBundle.getString("aps");
        if (apsJsonString == null) {
            // No "aps" key, look for the payload in "notification" or "data"
            String fullPayloadString = remoteNotificationBundle.getString("notification");
            if (fullPayloadString == null) {
                fullPayloadString = remoteNotificationBundle.getString("data");
            }
            JSONObject fullPayload = parseJSONObject(fullPayloadString);
            if (fullPayload != null) {
                apsJsonString = fullPayload.optString("aps", null);
            }
        }
        apsObj = parseJSONObject(apsJsonString);
        if (apsObj != null) {
            // JSON is a child of an APS notification
            return apsObj.optString(BUNDLE_REMOTE_JSON_KEY, null);
        }
        return null;
    }

    /**
     * Return the JSON object represented by the specified JSON string, or null
     * if the string could not be parsed.
     *
     * @param jsonString JSON string to parse
     * @return JSON object, or null if it could not be decoded
     */
    private static JSONObject parseJSONObject(String jsonString) {
        JSONObject jsonObject = null;
        try {
            if (jsonString != null) {
                JSONTokener tokener = new JSONTokener(jsonString);
                // A top-level value that is not an object throws ClassCastException here. That
                // exception is not caught in this method and reaches the caller.
                jsonObject = (JSONObject)tokener.nextValue();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.e("jalsator", "Error parsing JSON for remote notification", ex);
        }
        return jsonObject;
    }

    /**
     * Return the bundle containing the notification data to be passed to the
     * PendingIntent when triggered.
     * @param extras Source bundle that contains the actual notification data
     * @return Bundle containing the notification data
     */
    private static Bundle getNotificationPayloadBundle(Bundle extras) {
        // Local notifications nest the launch extras under this key, as written by
        // scheduleTimeNotification. Any other intent passes its whole extras through.
        Bundle notificationBundle = extras.getBundle(BUNDLE_LOCAL_NOTIFICATION_BYTES_KEY);
        if (notificationBundle == null) {
            // Not a local notification
            notificationBundle = extras;
        }
        return notificationBundle;
    }

    /**
     * Create a PendingIntent for notification data, based on the specified
     * notification tag
     * @param notificationTag Notification tag
     * @param isBackgroundNotification Whether the notification should launch in the background
     * @return PendingIntent, or null if there was a problem
     */
    private static PendingIntent createPendingIntentForNotificationData(String notificationTag, boolean isBackgroundNotification, Bundle notificationBundle) {
        PendingIntent pendingIntent;
        if (isBackgroundNotification) {
            String action = LOCAL_NOTIFICATION_BACKGROUND_LAUNCH_ACTION_PREFIX + notificationTag;
            pendingIntent = OMApplication.createBackgroundLaunchPendingIntent(action, notificationBundle);
        } else {
            String action = LOCAL_NOTIFICATION_LAUNCH_ACTION_PREFIX + notificationTag;
            pendingIntent = OMApplication.createForegroundLaunchPendingIntent(action, notificationBundle);
        }
        return pendingIntent;
    }

    /**
     * Build and display the notification with the given notification tag.
     * PendingIntents created for triggering the notification must include a
     * special action with the notification tag, and have the specified bundle
     * containing the notification data added as an extra.
     * @param builder Notification builder, not including a content intent
     * @param notificationTag Notification tag
     * @param notificationBundle Bundle containing notification payload
     */
    private static void displayNotification(NotificationCompat.Builder builder, String notificationTag, Bundle notificationBundle) {
        // Create pending intent for normal launch, and add to builder
        PendingIntent pendingIntent = createPendingIntentForNotificationData(notificationTag, false, notificationBundle);
        // If no PendingIntent could be created, nothing is posted or tracked.
        if (pendingIntent != null) {
            Context context = OMApplication.getApplicationContext();
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // From O on, a notification on a channel that does not exist is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID,
                        context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
            }
            // Every notification from this helper uses the same numeric ID, so the tag alone tells
            // them apart. Posting again with an existing tag replaces that notification instead of
            // adding a new one.
            notificationManager.notify(notificationTag, USER_NOTIFICATION_ID, notification);

            getTagTracker().trackNotification(notificationTag);
        }
    }

    /**
     * Wrap intent extras in a Bundle keyed appropriately for a remote
     * background notification.
     * @param intent Intent used to start the activity
     */
    public static void wrapExtrasInRemoteNotificationBundle(Intent intent) {
        Bundle newBundle = new Bundle();
        // Nesting the original extras under this key is what lets getNotificationJsonString find
        // the remote payload later.
        newBundle.putBundle(BUNDLE_REMOTE_NOTIFICATION_KEY, intent.getExtras());
        intent.replaceExtras(newBundle);
    }

    /**
     * Parse JSON data from notification intent and display notification.
     *
     * JSON keys:
     * autoCancel: Can be cancelled from status bar
     * onlyAlertOnce: Whether non-repeat alerts (sound or vibration) should occur if notification already exists in status bar
     * ongoing: Ongoing notification
     * contentTitle: Title to be displayed in the notification
     * contentText: Text to be displayed in the notification
     * contentInfo: Additional information to be displayed in the notification
     * ticker: Text to be displayed when the notification first appears
     * when: The time to be displayed in the notification as milliseconds since UTC 1 January 1970, or null to use the current time
     * showWhen: Whether to show the time in the notification
     * usesChronometer: Runs a timer in the notification
     * number: An integer number to be displayed in the notification
     * lightArgb (integer): The color of the notification LED (AARRGGBB)
     * lightMsOn (integer): The number of milliseconds for which the notification LED should be lit
     * lightMsOff (integer): The number of milliseconds for which the notification LED should be off
     * currentProgress (integer): The current value for the progress bar
     * maxProgress (integer): The maximum value for the progress bar
     * isProgressIndeterminate (boolean): Whether the progress is indeterminate
     * color (integer): Accent color to be applied by the standard Style templates
     * visibility (integer): Notification visibility for lock screen (0=private/don't show content, 1=public/show content, -1=secret/hide notification)
     * badge: Badge number to set, or 0 for no badge
     * defaults: Uses device's default sound and vibration settings
     * priority: Integer specifying notification priority (-2 to +2)
     * vibrate: Array of integer media lengths to turn the device vibrator ON and OFF
     *
     * smallIconName (string): Small notification icon name
     * largeIconPath (string): Large notification icon file path or URL
     * bigPicture (string): Big picture for the notification (shown only in
     *                expanded mode) (file path or URL)
     * bigText (string): Set a long text background for a text notification (shown only in expanded mode)
     * bigContentTitle (string): Content title to be used in expanded mode
     * inboxLines (String array): JSON array of String inbox style lines which will be displayed in the notification (shown only in expanded mode)
     * summaryText (String): Text to be displayed in the expanded mode
     * systemIdentifier (string): System identifier for the notification (not displayed in status bar)
     * channelId (string): Channel ID for Android 8.0 (OREO)+ notifications
     *
     * actions: Array of actions, each of which must include the following keys:
     *   smallIconName (string): Small icon name for the action
     *   title (string): Action title (displayed in status bar)
     *   identifier (string): Action identifier (included in closed callback)
     *   isBackground (integer): 1 if the action should launch in the
     *             background
     *
     * @param startIntent Intent that started the activity
     * @return Whether a notification was displayed
     */
    public static boolean parseAndDisplayNotification(Intent startIntent) {
        Bundle extras = startIntent.getExtras();
        boolean didDisplay = false;
        try {
            // Any exception thrown while parsing or building is caught below, and the method then
            // returns false.
            String jsonString = getNotificationJsonString(startIntent);

            if (jsonString != null && !jsonString.isEmpty()) {
                JSONTokener tokener = new JSONTokener(jsonString);
                JSONObject json = (JSONObject)tokener.nextValue();

                NotificationCompat.Builder builder = new NotificationCompat.Builder(OMApplication.getApplicationContext())
                    .setAutoCancel(json.optBoolean(AUTOCANCEL, true))
                    .setOnlyAlertOnce(json.optBoolean(ONLY_ALERT_ONCE))
                    .setOngoing(json.optBoolean(ONGOING))
                    .setContentTitle(json.optString(CONTENT_TITLE, null))
                    .setContentText(json.optString(CONTENT_TEXT, null))
                    .setContentInfo(json.optString(CONTENT_INFO, null))
                    .setTicker(json.optString(TICKER, null))
                    .setDefaults(json.optInt(DEFAULTS))
                    .setPriority(json.optInt(PRIORITY))
                    .setNumber(json.optInt(NUMBER))
                    .setWhen(json.optLong(WHEN, System.currentTimeMillis()))
                    .setShowWhen(json.optBoolean(SHOW_WHEN))
                    .setUsesChronometer(json.optBoolean(USES_CHRONOMETER))
                    .setLights(json.optInt(LIGHT_ARGB), json.optInt(LIGHT_MS_ON), json.optInt(LIGHT_MS_OFF))
                    .setProgress(json.optInt(PROGRESS_MAXIMUM), json.optInt(PROGRESS_CURRENT), json.optBoolean(PROGRESS_IS_INDETERMINATE))
                    .setVisibility(json.optInt(VISIBILITY, 0))
                    .setColor(json.optInt(COLOR, 0))
                    .setChannelId(json.optString(CHANNEL_ID, DEFAULT_CHANNEL_ID));

                JSONArray vibrate = json.optJSONArray(VIBRATE);
                int numVibrate = vibrate != null ? vibrate.length() : 0;
                if (numVibrate > 0) {
                    long[] vibratePattern = new long[numVibrate];
                    for (int ii=0; ii<numVibrate; ii++) {
                        // A non-numeric entry throws, and the outer catch then skips the whole
                        // notification.
                        vibratePattern[ii] = vibrate.getLong(ii);
                    }
                    builder.setVibrate(vibratePattern);
                }

                int smallIconIdentifier = getSmallIconIdentifier(json.optString(SMALL_ICON_NAME, null));
                Bitmap largeIcon = getLargeIconFromFileOrUrl(json.optString(LARGE_ICON_PATH, null));
                // The default large icon is used only when neither a small icon nor a large icon
                // could be found.
                if (smallIconIdentifier == 0 && largeIcon == null) {
                    // No icons available, use default large icon
                    builder.setLargeIcon(getDefaultLargeIcon());
                } else {
                    builder.setSmallIcon(smallIconIdentifier);
                    builder.setLargeIcon(largeIcon);
                }

                // Expanded style
                // Order: Image, bigText, inboxLines
                Bitmap bigPicture = getBitmapFromFileOrUrl(json.optString(BIG_PICTURE_PATH, null));
                String bigText = json.optString(BIG_TEXT, null);
                JSONArray inboxLines = json.optJSONArray(INBOX_LINES);
                String bigContentTitle = json.optString(BIG_CONTENT_TITLE, null);
                String summaryText = json.optString(SUMMARY_TEXT, null);
                // Only one expanded style is applied. A big picture wins over bigText, which wins
                // over inboxLines, and lower-priority keys are ignored.
                if (bigPicture != null) {
                    NotificationCompat.BigPictureStyle pictureStyle =
                            new NotificationCompat.BigPictureStyle()
                                    .bigPicture(bigPicture)
                                    .setBigContentTitle(bigContentTitle)
                                    .setSummaryText(summaryText);
                    builder.setStyle(pictureStyle);
                } else if (bigText != null) {
                    NotificationCompat.BigTextStyle textStyle =
                            new NotificationCompat.BigTextStyle()
                                    .bigText(bigText)
                                    .setBigContentTitle(bigContentTitle)
                                    .setSummaryText(summaryText);
                    builder.setStyle(textStyle);
                } else if (inboxLines != null) {
                    NotificationCompat.InboxStyle inboxStyle =
                            new NotificationCompat.InboxStyle()
                                    .setBigContentTitle(bigContentTitle)
                                    .setSummaryText(summaryText);
                    int numInboxLines = inboxLines.length();
                    for (int ii=0; ii < numInboxLines; ii++) {
                        // optString yields an empty string for a missing or null entry, so the
                        // line count matches the array length.
                        inboxStyle.addLine(inboxLines.optString(ii));
                    }
                    builder.setStyle(inboxStyle);
                }

                Bundle notificationBundle = getNotificationPayloadBundle(extras);
                // Date.toString() has one-second resolution, so two notifications without
                // systemIdentifier posted in the same second share a tag, and the second replaces
                // the first.
                String notificationTag = json.optString(SYSTEM_ID, new Date().toString());

                // Build actions
                JSONArray actions = json.optJSONArray(ACTIONS);
                if (actions != null) {
                    for (int ii=0; ii<actions.length(); ii++) {
                        JSONObject action = actions.getJSONObject(ii);
                        if (action == null) {
                            Log.e("jalsator", "Error parsing JSON for notification action");
                            // A null action abandons the whole notification, including the actions
                            // already added. A non-object entry makes getJSONObject throw instead,
                            // which the outer catch also turns into false.
                            return false;
                        }

                        String title = action.optString(ACTION_TITLE, null);
                        int smallIconIdentifierForAction = getSmallIconIdentifier(action.optString(SMALL_ICON_NAME, null));

                        // Each action gets its own copy of the payload with its identifier added,
                        // so the shared notificationBundle passed to the content intent is never
                        // modified.
                        Bundle actionBundle = new Bundle(notificationBundle);
                        String identifier = action.optString(ACTION_IDENTIFIER, null);
                        actionBundle.putString(BUNDLE_ACTION_IDENTIFIER_KEY, identifier);
                        boolean isBackgroundAction = action.optInt(SHOULD_LAUNCH_IN_BACKGROUND) == 1;
                        // Appending ":" and the action identifier gives each action a key that
                        // differs from the content intent's key and from the other actions' keys,
                        // as long as identifiers differ.
                        PendingIntent pendingIntent = createPendingIntentForNotificationData(notificationTag + ":" + identifier, isBackgroundAction, actionBundle);

                        builder.addAction(smallIconIdentifierForAction, title, pendingIntent);
                    }
                }

                // The badge is set only while no activity is resumed, and an absent "badge" key
                // sets it to 0.
                if (!OMActivityLifecycleHandler.hasActivityResumed()) {
                    // Only reset the badge count when the app is in the background
                    OMBadgeManager.setBadgeCount(json.optInt(BADGE));
                }

                // Display notification
                displayNotification(builder, notificationTag, notificationBundle);
                didDisplay = true;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            Log.e("jalsator", "Error parsing JSON for notification", ex);
        }
        return didDisplay;
    }

    public static void scheduleTimeNotification(String notificationJSON, String notificationTag, Bundle launchIntentExtras, long timeUTC) {
        // Defaults to a notification that does not repeat.
        scheduleTimeNotification(notificationJSON, notificationTag, launchIntentExtras, timeUTC, false);
    }

    /**
     * Schedule notification to be displayed at a time
     * @param notificationJSON JSON string
     * @param notificationTag Notification tag
     * @param launchIntentExtras Bundle to be added to launch intent extras when activity is opened via notification
     * @param timeUTC Time for notification display, as UTC
     * @param repeats Whether the notification should be repeated
     */
    public static void scheduleTimeNotification(String notificationJSON, String notificationTag, Bundle launchIntentExtras, long timeUTC, boolean repeats) {
        // The alarm ID uses the display prefix plus the tag, and cancelNotification builds the
        // same ID to remove the alarm.
        String alarmId = LOCAL_NOTIFICATION_DISPLAY_ACTION_PREFIX + notificationTag;
        Bundle bundle = new Bundle();
        // This layout is read back by getNotificationJsonString and getNotificationPayloadBundle
        // when the alarm fires. Both keys must stay in step with those readers.
        bundle.putString(BUNDLE_JSON_KEY, notificationJSON);
        bundle.putBundle(BUNDLE_LOCAL_NOTIFICATION_BYTES_KEY, launchIntentExtras);
        OMAlarmHelper.scheduleAlarm(alarmId, bundle, timeUTC, repeats);
    }

    /**
     * Schedule notification to be displayed on a geofence event.
     * Not implemented; only logs an error.
     * @param notificationJSON JSON string
     * @param notificationTag Notification tag
     * @param launchIntentExtras Bundle to be added to launch intent extras when activity is opened via notification
     * @param repeats Whether the notification will repeat for multiple geofence events
     * @param geofenceIdentifier Geofence identifier for the event that activates the notification
     * @param isEntryEvent Whether the notification triggers on an entry event
     * @param isExitEvent Whether the notification triggers on an exit event
     * @param latitude Latitude for geofence
     * @param longitude Longitude for geofence
     * @param radius Radius for geofence (meters)
     */
    public static void scheduleGeofenceNotification(String notificationJSON,
                                                    String notificationTag,
                                                    Bundle launchIntentExtras,
                                                    boolean repeats,
                                                    String geofenceIdentifier,
                                                    boolean isEntryEvent,
                                                    boolean isExitEvent,
                                                    int latitude,
                                                    int longitude,
                                                    int radius)
    {
        Log.e("jalsator", "Not yet implemented");
    }

    /**
     * Cancel notification with the specified tag
     * @param notificationTag Tag of notification to be cancelled
     */
    public static void cancelNotification(String notificationTag) {
        String alarmId = LOCAL_NOTIFICATION_DISPLAY_ACTION_PREFIX + notificationTag;
        // Both the pending alarm and any notification already shown are removed, so a scheduled
        // notification with this tag neither fires later nor stays in the status bar.
        OMAlarmHelper.cancelAlarm(alarmId);

        Context context = OMApplication.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationTag, USER_NOTIFICATION_ID);

        getTagTracker().untrackNotification(notificationTag);
    }

    /**
     * Cancel all notifications
     */
    public static void cancelAllNotifications() {
        Context context = OMApplication.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only displayed notifications are cancelled. Alarms scheduled by scheduleTimeNotification
        // stay in place.
        getTagTracker().cancelAllTrackedNotifications(notificationManager);
    }

    private interface NotificationTagTracker {
        void trackNotification(String tag);
        void untrackNotification(String tag);
        void cancelAllTrackedNotifications(NotificationManager notificationManager);
    }

    private static class NotificationTagTrackerMarshmallow implements NotificationTagTracker {
        private int mId;

        private NotificationTagTrackerMarshmallow(int id) {
            mId = id;
        }

        @Override
        public synchronized void trackNotification(String tag) {
            // no-op, using getActiveNotifications() instead
        }

        @Override
        public synchronized void untrackNotification(String tag) {
            // no-op, using getActiveNotifications() instead
        }

        @Override
        public synchronized void cancelAllTrackedNotifications(NotificationManager notificationManager) {
            // On Android M+, we can recover tracked notifications by checking
            // active notifications directly.
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification notif : activeNotifications) {
                int id = notif.getId();
                // getActiveNotifications() returns only this app's notifications. Those with the
                // shared helper ID or with ID 0 are cancelled; all others are left alone.
                if (id == mId || id == 0) {
                    notificationManager.cancel(notif.getTag(), id);
                }
            }
        }
    }

    private static class NotificationTagTrackerJellyBean implements NotificationTagTracker {
        private int mId;
        private HashSet<String> mTags;

        private NotificationTagTrackerJellyBean(int id) {
            mId = id;
            mTags = new HashSet<>();
        }

        @Override
        public synchronized void trackNotification(String tag) {
            mTags.add(tag);
        }

        @Override
        public synchronized void untrackNotification(String tag) {
            mTags.remove(tag);
        }

        @Override
        public synchronized void cancelAllTrackedNotifications(NotificationManager notificationManager) {
            // The tags live only in memory, so notifications posted before the process restarted
            // are not cancelled here.
            for (String tag : mTags) {
                notificationManager.cancel(tag, mId);
            }
            // A fresh set is assigned after the loop, because removing entries while iterating the
            // set would throw ConcurrentModificationException.
            mTags = new HashSet<>();
        }
    }

    private static NotificationTagTracker sTagTracker;

    /**
     * Synchronized so that concurrent first calls create a single tracker. The tracker type is
     * fixed by the SDK level for the life of the process.
     */
    private static synchronized NotificationTagTracker getTagTracker() {
        if (sTagTracker == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                sTagTracker = new NotificationTagTrackerMarshmallow(USER_NOTIFICATION_ID);
            } else {
                sTagTracker = new NotificationTagTrackerJellyBean(USER_NOTIFICATION_ID);
            }
        }

        return sTagTracker;
    }
}
