/*
 * Handles each intent on IntentService's single worker thread: it reads the receiver and location
 * extras and looks up at most one address for the location. On success it calls
 * Countly.setLocation and sends nothing back, while each failure path sends result code 1 with an
 * error string to the receiver.
 */
package com.cyverel.track;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import ly.count.android.sdk.Countly;

/**
 * Reverse-geocodes one location on the service's worker thread and hands country, city and
 * coordinates to Countly. Extra keys must match those written in CyveRelTrack.startIntentService.
 */
public class FetchAddressIntentService extends IntentService {
    /**
     * Set for each intent in onHandleIntent; deliverResultToReceiver uses it, so it must be
     * assigned first.
     */
    private ResultReceiver mReceiver;
    private static final String TAG = "Countly";

    public FetchAddressIntentService() {
        // The name labels the worker thread.
        super(TAG);
    }

    private void deliverResultToReceiver(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY", message);
        mReceiver.send(resultCode, bundle);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String errorMessage = "";

        mReceiver = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER");
        // Without a receiver no error can be reported, so the intent is dropped after logging.
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        } else {
            Location location = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA");
            if (location == null) {
                errorMessage = getString(R.string.no_location_data_provided);
                Log.wtf(TAG, errorMessage);
                deliverResultToReceiver(1, errorMessage);
            } else {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());

                List<Address> addresses = null;
                try {
                    // A maximum of 1 asks for at most one address; the lookup can block on I/O,
                    // which is why it runs on the worker thread.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException e) {
                    errorMessage = getString(R.string.service_not_available);
                    Log.e(TAG, errorMessage, e);
                } catch (IllegalArgumentException e) {
                    errorMessage = getString(R.string.invalid_lat_long_used);
                    Log.e(TAG, errorMessage + ". Latitude = " + location.getLatitude() + ", Longitude = " + location.getLongitude(), e);
                }
                // errorMessage is still empty only when no exception was thrown, so an empty list
                // gets the no-address message while an exception's message is kept.
                if ((addresses == null) || (addresses.size() == 0)) {
                    if (errorMessage.isEmpty()) {
                        errorMessage = getString(R.string.no_address_found);
                        Log.e(TAG, errorMessage);
                    }
                    deliverResultToReceiver(1, errorMessage);
                } else {
                    Address address = addresses.get(0);

                    String country = address.getCountryCode();
                    String city = address.getLocality();
                    String lat = String.valueOf(location.getLatitude());
                    String lon = String.valueOf(location.getLongitude());

                    // Coordinates go as one "lat,lon" string, e.g. 52.5 and 13.4 give "52.5,13.4";
                    // country and city may be null if the address lacks them, and the last
                    // argument is null.
                    Countly.sharedInstance().setLocation(country, city, lat + "," + lon, null);

                    Log.i(TAG, getString(R.string.address_found));
                }
            }
        }
    }
}
