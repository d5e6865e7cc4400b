/*
 * Turns address strings into GeoPoints with Android's Geocoder and measures distances between
 * GeoPoints in kilometres, all through one shared instance. initDefault must run before
 * getInstance, because the instance needs a Context to build the Geocoder, and each call to
 * initDefault replaces the earlier instance. An address lookup that yields a null or empty match
 * list, or hits an IOException, comes back as a GeoPointResult whose done flag is false and whose
 * point is unset.
 */
package com.dratelin.weddingapp.Objects.Results;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.backendless.geo.GeoPoint;

import java.io.IOException;
import java.util.List;

public class GeoHelper {
    private static GeoHelper instance;
    private Context ctx;

    /**
     * Only getResult and setResult touch this field; no method in this class fills it.
     */
    GeoPointResult result;

    /**
     * Replaces any earlier instance, so the Context passed most recently is the one used.
     */
    public static GeoHelper initDefault(Context ctx){
        instance = new GeoHelper(ctx);
        return instance;
    }

    public static GeoHelper getInstance(){

        // Fails fast when initDefault has not been called yet.
        if (instance == null) {
            throw new NullPointerException("You need to init geo helper before using the SDK");
        }

        return instance;
    }

    private GeoHelper(Context ctx) {
        this.ctx = ctx;
    }

    /** Distance between the two points in kilometres. */
    public float calculateDistance(GeoPoint baseGeoPoint, GeoPoint targetGeoPoint){

        Location base = new Location("base");
        base.setLatitude(geoPointToLocation(baseGeoPoint).getLatitude());
        base.setLongitude(geoPointToLocation(baseGeoPoint).getLongitude());

        Location target = new Location("target");
        target.setLatitude(geoPointToLocation(targetGeoPoint).getLatitude());
        target.setLongitude(geoPointToLocation(targetGeoPoint).getLongitude());

        // distanceTo returns metres, so dividing by 1000 gives kilometres; for example, 2500 m
        // becomes 2.5.
        return base.distanceTo(target) / 1000;

    }
    public Location geoPointToLocation(GeoPoint p){
        Location location = new Location("");

        double longitude = p.getLongitude();
        double latitude = p.getLatitude();

        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public GeoPointResult getLocationFromAddress(String strAddress){

        Geocoder coder = new Geocoder(ctx);
        List<Address> address;
        GeoPoint point;
        try {
            // Asks for at most three matches but uses only the first; the query string is stored
            // as the point's objectId, so the point carries the address it came from.
            address = coder.getFromLocationName(strAddress,3);
            if (address==null) {
                return new GeoPointResult(false);
            }
            if (address.size() > 0){
                Address location = address.get(0);
                double lat = location.getLatitude();
                double lon = location.getLongitude();

                point = new GeoPoint(lat, lon);
                point.setObjectId(strAddress);
                GeoPointResult result = new GeoPointResult(true);
                result.setPoint(point);
                return result;
            }else{
                return new GeoPointResult(false);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            return new GeoPointResult(false);
        }




    }

    public void convertLocationFilterExpressionToResult(String string){

    }

    public GeoPointResult convertLocationFilterExpressionToResult(List<String> filterExp){
        if (filterExp == null){
            throw new NullPointerException("filter Expression is null in convertLocationFilterExpressionToResult");
        }else{
            Log.i("GeoHelper","filterExp to result conversion COMPLETE");
            // Only the first expression is geocoded; an empty list makes get(0) throw
            // IndexOutOfBoundsException.
            return getLocationFromAddress(filterExp.get(0));
        }


    }


    public GeoPointResult getResult() {
        return result;
    }

    public void setResult(GeoPointResult result) {
        this.result = result;
    }
}
