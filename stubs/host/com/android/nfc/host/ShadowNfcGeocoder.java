// Host stand-in for the phone's geocoding service behind android.location.Geocoder: keeps the places a run
// names (a point and the city it lies in) and answers a reverse lookup with the city of the nearest one, as
// the service does; with no place known it answers no address.
package com.android.nfc.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(Geocoder.class)
public class ShadowNfcGeocoder {
    private static final List<Address> sPlaces = new CopyOnWriteArrayList<>();

    /** A place in the city named locality, as the geocoder names it. */
    public static void addPlace(double latitude, double longitude, String locality) {
        Address place = new Address(Locale.CHINESE);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setLocality(locality);
        sPlaces.add(place);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int maxResults,
            Geocoder.GeocodeListener listener) {
        Address nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (Address place : sPlaces) {
            Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), distance);
            if (distance[0] < nearestDistance) {
                nearestDistance = distance[0];
                nearest = place;
            }
        }
        List<Address> addresses = new ArrayList<>();
        if (nearest != null && maxResults > 0) {
            addresses.add(nearest);
        }
        listener.onGeocode(addresses);
    }

    @Resetter
    public static void reset() {
        sPlaces.clear();
    }
}
