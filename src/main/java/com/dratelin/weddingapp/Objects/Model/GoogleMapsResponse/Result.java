/*
 * One geocoding match with its address parts, formatted address, geometry, place id and types;
 * only the geometry has a getter, so coordinates are reached through getGeometry().getLocation().
 */
package com.dratelin.weddingapp.Objects.Model.GoogleMapsResponse;

import java.util.List;

public class Result {
    List<AddressComponent> address_components;
    String formatted_address;
    Geometry geometry;
    boolean partial_match;
    String place_id;
    List<String> types;


    public Geometry getGeometry() {
        return geometry;
    }

    static class AddressComponent{
        String long_name;
        String short_name;
        List<String> types;

    }
}
