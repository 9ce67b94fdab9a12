/*
 * Exercises the Java helpers that the native runtime uses for location, telephony and contact
 * photos, against Robolectric's shadowed system services. Each test drives a helper through the
 * Android API or a shadow callback. It then compares the native calls recorded by
 * Host.nativeCalls, in order, with the expected list. setUp grants the needed permissions, enables
 * only the GPS and network providers, and clears calls made while loading, so each test sees only
 * its own calls.
 */
package com.jalsator.runtime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.jalsator.runtime.host.ContactsProvider;
import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;

/** Jobs 49 (location), 50 (telephony) and 51 (contact photo). */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobTest {
    /**
     * Prefix shared by every recorded OMLocationSource native call string.
     */
    private static final String LOCATION = "OMLocationSource.";
    private Application app;
    private LocationManager locationManager;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        app = Host.loadApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        locations = shadowOf(locationManager);
        locations.setLocationEnabled(true);
        // Every provider other than GPS and network is disabled, so provider choice and last-fix
        // comparison see exactly those two.
        for (String provider : locationManager.getAllProviders()) {
            locations.setProviderEnabled(provider, LocationManager.GPS_PROVIDER.equals(provider)
                || LocationManager.NETWORK_PROVIDER.equals(provider));
        }
        // Drops calls recorded while the application loaded, so the assertions below count only
        // each test's own calls.
        Host.clearNativeCalls();
    }

    /** The location source as the native runtime makes it, with its pointer. */
    private static OMLocationSource newSource() {
        OMLocationSource source = new OMLocationSource();
        // setNativePtr is not accessible from the test, so it is called through reflection. Every
        // expected location call therefore carries 31 as its first argument.
        ReflectionHelpers.callInstanceMethod(source, "setNativePtr", ClassParameter.from(long.class, 31L));
        return source;
    }

    /**
     * Builds a fix at fixed coordinates whose time is ageMs before now, so each test controls both
     * freshness and accuracy.
     */
    private static Location fix(String provider, float accuracy, long ageMs) {
        Location location = new Location(provider);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMs);
        return location;
    }

    @Test
    public void lastKnownLocationAndUpdatesReachNative() {
        // A GPS fix one second old with accuracy 5 is the only last fix, so getLastKnownLocation
        // returns it.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 5, 1000));
        OMLocationSource source = newSource();
        assertEquals(5, source.getLastKnownLocation().getAccuracy(), 0);
        source.startUpdating(new Criteria(), 0, 0f);
        String subscribed = null;
        // Finds which provider the source subscribed to under default criteria. If several
        // matched, the last one found would be kept.
        for (String provider : locationManager.getAllProviders()) {
            if (locations.getLocationUpdateListeners(provider).contains(source)) {
                subscribed = provider;
            }
        }
        locations.simulateLocation(fix(subscribed, 3, 0));
        // Host.idle runs the main looper so that queued location callbacks reach the source before
        // the next step.
        Host.idle();
        source.stopUpdating();
        locations.simulateLocation(fix(subscribed, 2, 0));
        Host.idle();
        // The expected list holds exactly two nativeOnLocationChanged calls, each with pointer 31.
        assertEquals(asList(LOCATION + "nativeOnLocationChanged(31, Location)",
            LOCATION + "nativeOnLocationChanged(31, Location)"), Host.nativeCalls());
    }

    @Test
    public void withoutAFixProvidersOnReportUnavailableAndProvidersOffReportNothing() {
        OMLocationSource source = newSource();
        // No last fix exists. With providers on, the first start reports immediate unavailability
        // once. With location off, the second start reports nothing, so exactly one call is
        // expected. Null criteria are accepted.
        source.startUpdating(null, 0, 0f);
        locations.setLocationEnabled(false);
        source.startUpdating(null, 0, 0f);
        assertEquals(Collections.singletonList(LOCATION + "nativeOnImmediateLocationUnavailableError(31)"),
            Host.nativeCalls());
    }

    @Test
    public void bestLastFixIsTheMoreAccurateWhenBothAreFreshElseTheNewer() {
        OMLocationSource source = newSource();
        // GPS is 30 s old with accuracy 50, network is 60 s old with accuracy 10. Both count as
        // fresh, so the more accurate network fix wins.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 50, 30_000));
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 10, 60_000));
        assertEquals(LocationManager.NETWORK_PROVIDER, source.getLastKnownLocation().getProvider());
        // The network fix is now 180 s old and no longer fresh, so the newer GPS fix wins.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 10, 180_000));
        assertEquals(LocationManager.GPS_PROVIDER, source.getLastKnownLocation().getProvider());
        // GPS is now 300 s old against network's 180 s. Neither is fresh, so the newer network fix
        // wins.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 50, 300_000));
        assertEquals(LocationManager.NETWORK_PROVIDER, source.getLastKnownLocation().getProvider());
    }

    @Test
    public void dataConnectionChangePostsTheRadioTechnologyNotification() throws Exception {
        // Native expects the notification name given here back unchanged, as the expected call
        // shows.
        OMTelephonyHelper.startPostingCTRadioAccessTechnologyDidChangeNotification("CTRadioAccessTechnologyDidChange");
        // Takes the listener the helper registered with the shadowed TelephonyManager, so the test
        // can call it as the registry would.
        PhoneStateListener listener = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
            .getListener();
        // The telephony registry's call into the listener's binder, delivered on the main looper.
        listener.callback.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        Host.idle();
        assertEquals(Collections.singletonList(
            "OMTelephonyHelper.nativePostCTRadioAccessTechnologyDidChangeNotification(CTRadioAccessTechnologyDidChange)"),
            Host.nativeCalls());
    }

    /**
     * Inserts one Data row for the raw contact. Name rows pass null for the photo column.
     */
    private void insertData(long rawContactId, String mimeType, byte[] photo) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(Photo.PHOTO, photo);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Test
    public void contactPhotoComesBackAsBytesOrNull() {
        // Registers the test ContactsProvider under the contacts authority, so resolver queries
        // reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Raw contact 7 has a photo row, raw contact 8 only a name row.
        byte[] photo = { (byte) 0x89, 'P', 'N', 'G' };
        insertData(7, Photo.CONTENT_ITEM_TYPE, photo);
        insertData(7, StructuredName.CONTENT_ITEM_TYPE, null);
        insertData(8, StructuredName.CONTENT_ITEM_TYPE, null);
        // Contact 7 returns exactly the stored photo bytes, even though it also has a name row.
        // Contact 8 has no photo row, so it returns null.
        assertArrayEquals(photo, OMContactPhotoHelper.getImageFromContact(app.getContentResolver(), 7, false));
        assertNull(OMContactPhotoHelper.getImageFromContact(app.getContentResolver(), 8, false));
    }
}
