/*
 * Wraps the Countly SDK for one Activity. The constructor calls Countly.onCreate and, until a
 * stored flag is set, reads the Play Store version and may fetch install referrer data through
 * InstallReferrerClient into private SharedPreferences. init points Countly at the static
 * ServerURL with the given app key and starts the session, and start and stop keep Countly's
 * onStart and onStop paired through mStarted. Event methods pass through to the shared Countly
 * instance, parsing "key=value;..." strings into segmentation maps. checkLocation either asks for
 * fine-location permission or takes the last fused location and starts FetchAddressIntentService,
 * whose replies arrive in AddressResultReceiver.
 */
package com.cyverel.track;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.HashMap;

import ly.count.android.sdk.Countly;
import ly.count.android.sdk.DeviceId;

public class CyveRelTrack {

    private static final String TAG = "Countly";
    /**
     * Passed with the permission request, so the Activity's onRequestPermissionsResult can
     * recognise the answer.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private InstallReferrerClient mReferrerClient;
    /**
     * Set by start and cleared by stop, so repeated calls to either reach Countly only once per
     * start-stop pair.
     */
    private boolean mStarted = false;
    private AddressResultReceiver mResultReceiver;
    private String mAddressOutput;
    /**
     * Set true by checkLocation and cleared in AddressResultReceiver; getAddress starts the
     * geocoding service only while it is true.
     */
    private boolean mAddressRequested;
    private FusedLocationProviderClient mFusedLocationClient;
    private Location mLastLocation;
    private Activity _activity;
    /**
     * Preference file name and keys shared with InstallReferrerReceiver, which writes ReferrerData
     * into the same file.
     */
    static final String SPName = "com.cyverel.track.countly";
    static final String ReferrerChecked = "referrer_checked";
    static final String GPVersion = "gp_version";
    static final String ReferrerData = "referrer_data";

    private SharedPreferences mSharedPref;

    private boolean _logEnabled = false;

    /**
     * Static, so setServerURL changes it for every instance; it is read only in init, so it must
     * be set before init to take effect.
     */
    private static String ServerURL = "https://track.example";

    /**
     * Countly.onCreate runs before the referrer check; that check may open an asynchronous
     * InstallReferrerClient connection whose callback writes the preferences after the constructor
     * returns.
     */
    public CyveRelTrack(Activity activity) {
        _activity = activity;
        Countly.onCreate(_activity);
        checkReferrerInfo();
    }

    private boolean checkPermissions() {
        return ActivityCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void checkReferrerInfo() {
        // Assigned before the flag test on every construction because setReferrerChecked and
        // processData, both reached from here, write through it.
        mSharedPref = _activity.getSharedPreferences(SPName, Context.MODE_PRIVATE);
        // Once ReferrerChecked is true the whole lookup is skipped on later constructions.
        if (!mSharedPref.getBoolean(ReferrerChecked, false)) {

            PackageManager pm = _activity.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo("com.android.vending", PackageManager.GET_META_DATA);
                int versionCode = pi.versionCode;
                String versionName = pi.versionName;
                if (_logEnabled) Log.d(TAG, "checkReferrerInfo: " + versionCode + "  " + versionName);

                // The version code is stored whether or not it reaches the threshold below.
                mSharedPref.edit().putString(GPVersion, String.valueOf(versionCode)).apply();

                // Play Store versions below this one have no Install Referrer API
                if (versionCode >= 80837300) {
                    // Below the threshold nothing sets ReferrerChecked, so every later
                    // construction repeats this version lookup.
                    connectStore();
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "checkReferrerInfo: Play Store not installed");
                // With no Play Store the flag is set at once, so the lookup is not repeated.
                setReferrerChecked();
            }
        }
    }

    private void connectStore() {
        if (_logEnabled) Log.d(TAG, "connectStore: ");

        // Kept in a field because the callback, processData and the error path all end the
        // connection through it.
        mReferrerClient = InstallReferrerClient.newBuilder(_activity).build();
        mReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        Log.d(TAG, "onInstallReferrerSetupFinished: InstallReferrerResponse.OK");

                        // processData reads the referrer synchronously inside this callback and
                        // ends the connection itself.
                        processData();

                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        Log.d(TAG, "onInstallReferrerSetupFinished: InstallReferrerResponse.FEATURE_NOT_SUPPORTED");

                        // Reported before any bind, so there is no connection to end.
                        setReferrerChecked();

                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        Log.d(TAG, "onInstallReferrerSetupFinished: InstallReferrerResponse.SERVICE_UNAVAILABLE");
                        // ReferrerChecked is not set on this path, so the next construction tries
                        // to connect again.
                        mReferrerClient.endConnection();

                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });
    }

    // Parses "key=value;key=value" into a map
    private HashMap<String, String> convertStringToMap(String s) {
        // Null or empty input returns null, which the event methods pass on to Countly as the
        // segmentation.
        HashMap<String, String> segmentation = null;
        if (s != null && !s.isEmpty()) {
            segmentation = new HashMap<>();
            String[] segms = s.split(";");
            for (String seg : segms) {
                // indexOf finds the first '=', so "level=3;mode=a=b" gives level to 3 and mode to
                // a=b; a repeated key keeps its last value.
                int pos = seg.indexOf("=");
                segmentation.put(seg.substring(0, pos), seg.substring(pos + 1));
            }
        }
        return segmentation;
    }

    private void getAddress() {
        // Both listeners are bound to the Activity, so they are dropped when it stops; a failure
        // is only logged.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(_activity, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location == null) {
                    Log.w(TAG, "onSuccess:null");

                    return;
                }

                // Stored before the Geocoder test so startIntentService can attach it to the
                // intent.
                mLastLocation = location;

                if (!Geocoder.isPresent()) {
                    Log.d(TAG, _activity.getString(R.string.no_geocoder_available));
                    return;
                }

                // True after checkLocation and false once AddressResultReceiver has had a reply.
                if (mAddressRequested) {
                    startIntentService();
                }
            }
        }).addOnFailureListener(_activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w(TAG, "getLastLocation:onFailure", e);
            }
        });
    }

    private void processData() {
        try {
            // getInstallReferrer can throw RemoteException, and it does so before the editor is
            // touched.
            ReferrerDetails response = mReferrerClient.getInstallReferrer();
            String refData = response.getInstallReferrer();

            SharedPreferences.Editor ed = mSharedPref.edit();
            // Flag and referrer go in one apply, so they are written together; an empty referrer
            // still marks the check done.
            ed.putBoolean(ReferrerChecked, true);
            if (refData != null && !refData.isEmpty()) {
                ed.putString(ReferrerData, refData);
                Log.d(TAG, "processData: " + refData);
            }
            ed.apply();

            // On RemoteException the flag stays false.
            mReferrerClient.endConnection();
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException: " + e);
            mReferrerClient.endConnection();
        }
    }

    private void requestPermissions() {
        // The answer goes to the Activity with REQUEST_PERMISSIONS_REQUEST_CODE; getAddress runs
        // only from checkLocation when the permission is already held, so after a grant
        // checkLocation has to be called again to read a location.
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(_activity, Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");


            ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
        } else {
            Log.i(TAG, "Requesting permission");

            ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Marks the referrer lookup done without storing data; relies on mSharedPref having been
     * assigned in checkReferrerInfo.
     */
    private void setReferrerChecked() {
        SharedPreferences.Editor ed = mSharedPref.edit();
        ed.putBoolean(ReferrerChecked, true);
        ed.apply();
    }

    private void startIntentService() {
        // The extra keys must match those FetchAddressIntentService reads; the receiver is
        // parcelled so the service's reply runs on the Handler created in checkLocation.
        Intent intent = new Intent(_activity, FetchAddressIntentService.class);
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER", mResultReceiver);
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA", mLastLocation);

        _activity.startService(intent);
    }

    public void checkLocation() {
        // Handler() binds to the calling thread's Looper, so checkLocation must run on a thread
        // that has one, and onReceiveResult later runs on that thread.
        mResultReceiver = new AddressResultReceiver(new Handler());

        mAddressRequested = true;
        // Reset so an earlier result does not linger for this request.
        mAddressOutput = "";

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(_activity);

        // Without permission this call only shows the request; no location is read.
        if (!checkPermissions()) {
            requestPermissions();
        }else{
            Log.d(TAG, "checkLocation: Permit");
            getAddress();
        }
    }

    @SuppressWarnings("unused")
    public void enableCrashReporting() {
        Countly.sharedInstance().enableCrashReporting();
    }

    @SuppressWarnings("unused")
    public void enableParameterTamperingProtection(String salt) {
        Countly.sharedInstance().enableParameterTamperingProtection(salt);
    }

    @SuppressWarnings("unused")
    public void endEvent(String key) {
        Countly.sharedInstance().endEvent(key);
    }

    @SuppressWarnings("unused")
    public void endEvent(String key, String segmentation, int count, double sum) {
        // segmentation uses the "key=value;key=value" format parsed by convertStringToMap.
        Countly.sharedInstance().endEvent(key, convertStringToMap(segmentation), count, sum);
    }

    public void init(String appKey) {
        if (_logEnabled) Log.d(TAG, "init: " + appKey);
        // No explicit device ID is passed and the ID type is ADVERTISING_ID; the session is
        // started right after.
        Countly.sharedInstance().init(_activity, ServerURL, appKey, null, DeviceId.Type.ADVERTISING_ID);
        start();
    }

    @SuppressWarnings("unused")
    public boolean isInitialized() {
        return Countly.sharedInstance().isInitialized();
    }

    public void recordEvent(String key, int count) {
        Countly.sharedInstance().recordEvent(key, count);
    }

    public void recordEvent(String key, String segmentation, int count) {
        Countly.sharedInstance().recordEvent(key, convertStringToMap(segmentation), count);
    }

    @SuppressWarnings("unused")
    public void setHttpPostForced(boolean isForced) {
        Countly.sharedInstance().setHttpPostForced(isForced);
    }

    public void setLoggingEnabled(boolean enabled) {
        Countly.sharedInstance().setLoggingEnabled(enabled);
        // _logEnabled also gates this class's own debug lines, such as the app key in init, while
        // the other Log calls here run regardless.
        _logEnabled = enabled;
    }

    public void setServerURL(String serverURL) {
        ServerURL = serverURL;
    }

    /**
     * Repeated calls without a stop in between reach Countly only the first time.
     */
    public void start() {
        Log.d(TAG, "Countly start: ");
        if (!mStarted) {
            Countly.sharedInstance().onStart(_activity);
            mStarted = true;
        }
    }

    public void startEvent(String key) {
        Countly.sharedInstance().startEvent(key);
    }

    /**
     * Does nothing unless start ran since the last stop.
     */
    public void stop() {
        Log.d(TAG, "Countly stop: ");
        if (mStarted) {
            Countly.sharedInstance().onStop();
            mStarted = false;
        }
    }

    /**
     * Gets FetchAddressIntentService's replies on the checkLocation Handler; that service sends
     * only from its failure paths, so mAddressOutput ends up holding an error message.
     */
    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            mAddressOutput = resultData.getString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY");

            Log.d(TAG, "onReceiveResult: " + mAddressOutput);

            // Clearing the flag keeps getAddress from starting the service again until
            // checkLocation sets it.
            mAddressRequested = false;
        }
    }
}
