/*
 * Holds the outcome of a geocoding lookup: a done flag marking success, and the resulting
 * GeoPoint. The point stays null when the one-argument constructor is used and setPoint is never
 * called. inRange checks whether another point lies within the default nearby range.
 */
package com.dratelin.weddingapp.Objects.Results;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.backendless.geo.GeoPoint;
import com.dratelin.weddingapp.Objects.Defines;

public class GeoPointResult {

    private boolean done;
    private GeoPoint point;

    public GeoPointResult(boolean done, GeoPoint point) {
        this.done = done;
        this.point = point;
    }

    public GeoPointResult(boolean done){
        this.done = done;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public void setPoint(GeoPoint point) {
        this.point = point;
    }

    public boolean inRange(Context ctx, GeoPoint targetGeoPoint) {
        // Re-initialises the shared GeoHelper with this Context on every call, replacing any
        // earlier instance. point must be set, or the conversion fails with a
        // NullPointerException.
        GeoHelper.initDefault(ctx);
        int range = Defines.Constants.DEFAULT_NEARBY_RANGE;

        // Distance in kilometres between this point and the target point
        Location base = GeoHelper.getInstance().geoPointToLocation(this.point);
        Location target = GeoHelper.getInstance().geoPointToLocation(targetGeoPoint);
        float distance = (base.distanceTo(target)) / 1000;
        Log.e("calculateNearby", "Distance: " + distance);
        // The comparison is strict and in kilometres: with a range of 5, a distance of 4.9 is in
        // range and exactly 5.0 is not.
        if (distance < range) {
            return true;
        } else {
            return false;
        }
    }
}
