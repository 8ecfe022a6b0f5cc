package com.cyverel.track;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.cyverel.track.stubs.CountlyServer;
import com.cyverel.track.stubs.DeviceGeocoder;
import com.cyverel.track.stubs.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

import ly.count.android.sdk.Countly;

import static org.robolectric.Shadows.shadowOf;

/** The example: an app's activity using the library, with the stand-ins of stubs/ as its world. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Robolectric logs go to standard output, so the library's and Countly's lines appear
        // among the server's.
        ShadowLog.stream = System.out;
        CountlyServer server = new CountlyServer();
        PlayStore.install(80837300, "utm_source=example");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        CyveRelTrack track = new CyveRelTrack(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so getNextStartedService below returns the address service that checkLocation
        // starts.
        shadowOf(activity).clearStartedServices();
        track.setServerURL(server.url());
        track.setLoggingEnabled(true);
        track.init("example-app-key");
        // Countly holds its requests until it has a device id; later requests send them.
        for (int i = 0; i < 100 && Countly.sharedInstance().getDeviceID() == null; i++) Thread.sleep(100);
        server.await("begin_session", 1);
        track.recordEvent("opened", 1);
        track.recordEvent("purchase", "k=v;k2=v2", 2);
        track.startEvent("level");
        track.endEvent("level", "k=v", 3, 4.5);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address address = new Address(Locale.GERMANY);
        address.setCountryCode("DE");
        address.setLocality("Berlin");
        DeviceGeocoder.addresses.add(address);
        track.checkLocation();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedService();
        // Runs the service's work directly on this thread, not on a worker.
        Robolectric.buildIntentService(FetchAddressIntentService.class, started).create().get().onHandleIntent(started);

        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName()).putExtra("referrer", "utm_source=broadcast"));
        shadowOf(Looper.getMainLooper()).idle();
        track.stop();
        server.await("end_session", 1);
        // Countly, started by this init, sends a location set during a session with the next one.
        track.start();
        track.stop();
        server.await("end_session", 2);

        System.out.println("prefs: " + activity.getSharedPreferences(CyveRelTrack.SPName, 0).getAll());
        for (String request : server.requests) System.out.println("request: " + CountlyServer.decode(request));
        server.stop();
    }
}
