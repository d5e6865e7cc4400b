/*
 * Read-only latitude and longitude pair exposed through getLat and getLng.
 */
package com.dratelin.weddingapp.Objects.Model.GoogleMapsResponse;

public class latitudeLongitude {
    double lat;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    double lng;
}
