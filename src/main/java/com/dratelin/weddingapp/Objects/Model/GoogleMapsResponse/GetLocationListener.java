/*
 * Callback that receives a GeoPointResult once a location lookup has finished.
 */
package com.dratelin.weddingapp.Objects.Model.GoogleMapsResponse;

import com.dratelin.weddingapp.Objects.Results.GeoPointResult;

public interface GetLocationListener {
    void getLocationFinished(GeoPointResult result);
}
