package com.cyverel.track.stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's geocoding backend, shadowing every Geocoder: it answers with the
 * addresses it was given, or fails with IOException when it is set unavailable.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    public static boolean present = true;
    public static boolean available = true;
    public static final List<Address> addresses = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return present;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("latitude or longitude out of range");
        }
        if (!available) throw new IOException("geocoder service not available");
        // The coordinates are only range-checked: any valid point gets the same list, while a real
        // geocoder answers for that point.
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }
}
