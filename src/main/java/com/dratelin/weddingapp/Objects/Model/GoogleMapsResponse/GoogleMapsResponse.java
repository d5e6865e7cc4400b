/*
 * Top-level geocoding response holding the list of results and a status string.
 */
package com.dratelin.weddingapp.Objects.Model.GoogleMapsResponse;

import java.util.List;

public class GoogleMapsResponse {
    List<Result> results;
    String status;

    public List<Result> getResults() {
        return results;
    }
}
