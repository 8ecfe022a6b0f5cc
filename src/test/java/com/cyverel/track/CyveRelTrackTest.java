package com.cyverel.track;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.cyverel.track.stubs.CountlyServer;
import com.cyverel.track.stubs.DeviceGeocoder;
import com.cyverel.track.stubs.PlayStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

import ly.count.android.sdk.Countly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CyveRelTrackTest {
    /**
     * Key of the extra that holds the Location in the service intent started by checkLocation;
     * removing or replacing it drives the service's failure paths.
     */
    private static final String LOCATION_EXTRA = "com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA";
    private Activity activity;
    /**
     * Set only by session() or sdkOptionsPassToCountly, so it stays null in tests that never start
     * a server, which tearDown checks for.
     */
    private CountlyServer server;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Countly is a process-wide singleton; halting it lets the next test's init begin a fresh
        // session.
        Countly.sharedInstance().halt();
        // These fields are static, so a change one test makes would otherwise carry into later
        // tests.
        DeviceGeocoder.present = true;
        DeviceGeocoder.available = true;
        DeviceGeocoder.addresses.clear();
        if (server != null) server.stop();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(CyveRelTrack.SPName, 0);
    }

    private CyveRelTrack track() {
        CyveRelTrack track = new CyveRelTrack(activity);
        // Runs whatever the constructor queued on the main thread, so callers can read its
        // preference writes and service bindings at once.
        shadowOf(Looper.getMainLooper()).idle();
        return track;
    }

    private CyveRelTrack session() throws Exception {
        server = new CountlyServer();
        CyveRelTrack track = track();
        track.setServerURL(server.url());
        track.init("test-key");
        awaitSessionStart();
        return track;
    }

    /**
     * Countly holds its requests until it has a device id; later requests send them. Then waits
     * until begin_session is sent, so that the next request does not meet its sender as it ends.
     */
    private void awaitSessionStart() throws Exception {
        // Polls at most 100 times, 100 ms apart, so it gives up after about ten seconds and leaves
        // the rest of the wait to server.await.
        for (int i = 0; i < 100 && Countly.sharedInstance().getDeviceID() == null; i++) Thread.sleep(100);
        server.await("begin_session=1", 1);
    }

    /**
     * Cuts one event's JSON out of a decoded request, from {"key":"<key>" up to the next event's
     * start, or to the end of the request for the last event. For
     * [{"key":"a",...},{"key":"b",...}] and key a it returns {"key":"a",...}. The closing quote
     * keeps key a from matching an event named ab, and an absent key makes substring throw.
     */
    private static String event(String request, String key) {
        String event = request.substring(request.indexOf("{\"key\":\"" + key + "\""));
        int end = event.indexOf(",{\"key\"");
        return end < 0 ? event : event.substring(0, end);
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void referrerApiIsReadOnceAtConstruction() {
        // The tests below show that a store at 80837300 with a referrer service goes through the
        // referrer API, not the broadcast.
        PlayStore.install(80837300, "utm_source=api");
        track();
        assertEquals("utm_source=api", prefs().getString(CyveRelTrack.ReferrerData, null));
        assertTrue(prefs().getBoolean(CyveRelTrack.ReferrerChecked, false));
        assertEquals("80837300", prefs().getString(CyveRelTrack.GPVersion, null));
        // The constructor bound to the store's referrer service and has unbound from it.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());

        // Prefs are kept, so ReferrerChecked is already true; the second construction must neither
        // read the new referrer nor record the new version.
        PlayStore.install(90000000, "utm_source=later");
        track();
        assertEquals("utm_source=api", prefs().getString(CyveRelTrack.ReferrerData, null));
        assertEquals("80837300", prefs().getString(CyveRelTrack.GPVersion, null));
    }

    @Test
    public void referrerCheckOutcomes() {
        track();
        assertTrue("no Play Store", prefs().getBoolean(CyveRelTrack.ReferrerChecked, false));
        assertNull(prefs().getString(CyveRelTrack.GPVersion, null));

        prefs().edit().clear().commit();
        PlayStore.install(80837299, "utm_source=old");
        // Below 80837300 the version is recorded, but the check stays open.
        track();
        assertEquals("80837299", prefs().getString(CyveRelTrack.GPVersion, null));
        assertFalse(prefs().getBoolean(CyveRelTrack.ReferrerChecked, false));

        // Binding to this component now fails, which must leave ReferrerChecked false.
        shadowOf(activity.getApplication()).declareComponentUnbindable(PlayStore.SERVICE);
        PlayStore.install(80837300, "utm_source=unbindable");
        track();
        assertEquals("80837300", prefs().getString(CyveRelTrack.GPVersion, null));
        assertFalse("SERVICE_UNAVAILABLE", prefs().getBoolean(CyveRelTrack.ReferrerChecked, false));

        // Prefs are not cleared here: ReferrerChecked being false is what makes this construction
        // check again. The store now has no referrer service, which ends the check with no data.
        PlayStore.install(80837301, null);
        track();
        assertEquals("checked again", "80837301", prefs().getString(CyveRelTrack.GPVersion, null));
        assertTrue("FEATURE_NOT_SUPPORTED", prefs().getBoolean(CyveRelTrack.ReferrerChecked, false));
        assertNull(prefs().getString(CyveRelTrack.ReferrerData, null));
    }

    /**
     * Sends the intent to this app only and idles so it is delivered, then expects one forward to
     * the CampaignTrackingReceiver stub and a log that appsflyer was not found. Returns the stored
     * referrer and clears prefs, so each call starts empty.
     */
    private String broadcast(Intent intent) {
        ShadowLog.clear();
        activity.sendBroadcast(intent.setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("forwarded", 1, ShadowLog.getLogsForTag("CampaignTracking").size());
        assertTrue(logged("can't find appsflyer"));
        String referrer = prefs().getString(CyveRelTrack.ReferrerData, null);
        prefs().edit().clear().commit();
        return referrer;
    }

    private static Intent installReferrer() {
        return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=broadcast");
    }

    @Test
    public void broadcastStoresReferrerFromOlderStore() {
        PlayStore.install(80837299, null);
        assertEquals("utm_source=broadcast", broadcast(installReferrer()));
    }

    @Test
    public void broadcastStoresNothingOtherwise() {
        // Nothing is stored with no store, with no referrer extra, or with a store at 80837300.
        assertNull("no Play Store", broadcast(installReferrer()));
        PlayStore.install(80837299, null);
        assertNull("no extras", broadcast(new Intent("com.android.vending.INSTALL_REFERRER")));
        PlayStore.install(80837300, null);
        assertNull("newer store", broadcast(installReferrer()));
    }

    @Test
    public void sessionBeginsAtInitAndEndsAtStop() throws Exception {
        CyveRelTrack track = session();
        assertTrue(track.isInitialized());
        track.stop();
        assertNotNull(server.await("end_session=1", 1));
        // begin_session was already sent before stop, so its count stays 1; this checks that
        // init's app key went with it.
        assertTrue(server.await("begin_session=1", 1).contains("app_key=test-key"));
    }

    @Test
    public void startAndStopPairCountlyCalls() throws Exception {
        CyveRelTrack track = session();
        track.setLoggingEnabled(true);
        track.start();
        track.stop();
        // An extra stop with no open start; the last assertion expects it not to reach Countly as
        // an unmatched onStop.
        track.stop();
        server.await("end_session=1", 1);
        track.start();
        track.stop();
        // A second end_session and begin_session show that start and stop after the first stop
        // still reach Countly.
        assertNotNull(server.await("end_session=1", 2));
        assertNotNull(server.await("begin_session=1", 2));
        assertFalse(logged("must call onStart before onStop"));
    }

    @Test
    public void eventsReachServerWithCountAndSegmentation() throws Exception {
        CyveRelTrack track = session();
        track.recordEvent("plain", 3);
        // Segmentation splits on ';' and then at each pair's first '=', so a=1;b=x=y gives
        // {"a":"1","b":"x=y"}.
        track.recordEvent("split", "a=1;b=x=y", 2);
        track.recordEvent("null", null, 1);
        track.recordEvent("empty", "", 1);
        track.stop();
        // Waits for the last event recorded; the checks below expect all four events in that one
        // request.
        String request = server.await("\"key\":\"empty\"", 1);
        assertTrue(event(request, "plain").contains("\"count\":3,"));
        assertTrue(event(request, "split").contains("\"count\":2,"));
        assertTrue(event(request, "split").contains("\"segmentation\":{\"a\":\"1\",\"b\":\"x=y\"}"));
        assertTrue(event(request, "null").contains("\"segmentation\":{},"));
        assertTrue(event(request, "empty").contains("\"segmentation\":{},"));
    }

    @Test
    public void timedEventsReachServerWithDuration() throws Exception {
        CyveRelTrack track = session();
        track.startEvent("short");
        track.startEvent("long");
        Thread.sleep(20);
        track.endEvent("short");
        // Count 4 and sum 2.5 replace the count of 1 that the plain endEvent gives.
        track.endEvent("long", "k=v", 4, 2.5);
        track.stop();
        String request = server.await("\"key\":\"long\"", 1);
        assertTrue(event(request, "short").contains("\"count\":1,"));
        assertTrue(event(request, "short").contains("\"dur\":"));
        assertTrue(event(request, "long").contains("\"count\":4,"));
        assertTrue(event(request, "long").contains("\"segmentation\":{\"k\":\"v\"},\"sum\":2.5,\"dur\":"));
    }

    /** Grants the permission, gives the device a last location (or none) and checks it; returns the service intent. */
    private Intent checkLocation(CyveRelTrack track, Location location) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(activity).clearStartedServices();
        track.checkLocation();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedService();
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private void runService(Intent intent) {
        // Calls onHandleIntent directly, so the work runs on the test thread; the idle then
        // delivers results posted to the main looper.
        Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Countly started by this init sends a location set during a session with the next session. */
    private String nextSession(CyveRelTrack track) throws Exception {
        track.stop();
        server.await("end_session=1", 1);
        track.start();
        // Count 2, because the first begin_session came from init.
        return server.await("begin_session=1", 2);
    }

    @Test
    public void locationIsGeocodedAndReachesServer() throws Exception {
        CyveRelTrack track = session();
        Address address = new Address(Locale.GERMANY);
        address.setCountryCode("DE");
        address.setLocality("Berlin");
        DeviceGeocoder.addresses.add(address);
        Intent intent = checkLocation(track, location(52.52, 13.405));
        assertEquals(FetchAddressIntentService.class.getName(), intent.getComponent().getClassName());
        runService(intent);
        // The location goes as latitude,longitude, with the address's locality as city.
        assertTrue(nextSession(track).contains("&location=52.52,13.405&city=Berlin&country_code=DE&"));
    }

    @Test
    public void locationStopsWithoutPermissionFixOrGeocoder() {
        CyveRelTrack track = track();
        track.checkLocation();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without the permission, checkLocation asks for it with request code 34 and starts no
        // service.
        assertEquals(34, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertNull(shadowOf(activity).getNextStartedService());

        assertNull("no last location", checkLocation(track, null));

        DeviceGeocoder.present = false;
        // Geocoder.isPresent now reports false, so no service starts and the no_geocoder_available
        // message is logged.
        assertNull(checkLocation(track, location(52.52, 13.405)));
        assertTrue(logged(activity.getString(R.string.no_geocoder_available)));
    }

    @Test
    public void addressFailuresReachReceiverAndLeaveLocationUnset() throws Exception {
        CyveRelTrack track = session();
        Intent intent = checkLocation(track, location(52.52, 13.405));

        // Each run uses a copy of the started intent, so it keeps the receiver and only the
        // location differs. A missing location, latitude 91, which the Geocoder shadow rejects, an
        // empty address list and an unavailable geocoder must each reach the receiver as its own
        // message.
        Intent noLocation = new Intent(intent);
        noLocation.removeExtra(LOCATION_EXTRA);
        runService(noLocation);
        assertTrue(logged("onReceiveResult: " + activity.getString(R.string.no_location_data_provided)));
        runService(new Intent(intent).putExtra(LOCATION_EXTRA, location(91, 13.405)));
        assertTrue(logged("onReceiveResult: " + activity.getString(R.string.invalid_lat_long_used)));
        runService(intent);
        assertTrue(logged("onReceiveResult: " + activity.getString(R.string.no_address_found)));
        DeviceGeocoder.available = false;
        runService(intent);
        assertTrue(logged("onReceiveResult: " + activity.getString(R.string.service_not_available)));

        ShadowLog.clear();
        // A bare intent carries no receiver, and no result may be logged for it.
        runService(new Intent());
        assertFalse(logged("onReceiveResult"));
        assertFalse(nextSession(track).contains("location="));
    }

    @Test
    public void sdkOptionsPassToCountly() throws Exception {
        // Built by hand rather than with session(), so logging is on before init and init's own
        // log lines can be checked.
        server = new CountlyServer();
        CyveRelTrack track = track();
        track.setServerURL(server.url());
        track.setLoggingEnabled(true);
        track.init("test-key");
        assertTrue(logged("init: test-key"));
        assertTrue(logged("[Init] Initializing Countly"));
        awaitSessionStart();
        track.enableCrashReporting();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("ly.count.android.sdk."));
        track.enableParameterTamperingProtection("pepper");
        // With POST forced, the end_session sent by the stop below goes as a POST body with the
        // checksum.
        track.setHttpPostForced(true);
        track.stop();

        server.await("end_session=1", 1);
        String request = server.requests.get(server.requests.size() - 1);
        assertTrue(request.startsWith("POST "));
        int checksum = request.indexOf("&checksum256=");
        // The checksum is SHA-256 of the raw parameters after "POST " (5 characters) up to
        // "&checksum256=" (13 characters), with the salt appended. For "POST a=1&checksum256=..."
        // it hashes "a=1pepper" and compares 64 lowercase hex digits.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((request.substring(5, checksum) + "pepper").getBytes("UTF-8"));
        assertEquals(String.format("%064x", new BigInteger(1, hash)), request.substring(checksum + 13));
    }
}
