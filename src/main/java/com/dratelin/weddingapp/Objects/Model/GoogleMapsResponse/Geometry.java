/*
 * Wraps the latitude and longitude pair of one geocoding result.
 */
package com.dratelin.weddingapp.Objects.Model.GoogleMapsResponse;

public class Geometry {
    latitudeLongitude location;

    public latitudeLongitude getLocation() { return location; }
}
