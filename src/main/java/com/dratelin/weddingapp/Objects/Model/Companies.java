/*
 * Holds one company's listing as a Serializable record: text fields for identity, contact and
 * social links, an image id and URL, a service list, open hours and ratings as string-keyed maps,
 * and a latitude and longitude. The coordinates are filled only by the constructor that takes a
 * GeoPointResult or by their setters; otherwise they stay 0.0, which hasLocation reads as no
 * location. Collections are stored and returned by reference, so the object shares them with
 * whoever supplied or fetched them.
 */
package com.dratelin.weddingapp.Objects.Model;

import android.util.Log;

import com.dratelin.weddingapp.Objects.Results.GeoPointResult;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Java serialization writes every field, so the Map and List instances passed in must themselves
 * be serializable, or writing the object throws NotSerializableException; the GeoPointResult is
 * only read in a constructor and is not kept.
 */
public class Companies implements Serializable {

    private String                          companyId;
    private String                          companyName;
    private String                          companyType;
    private String                          companyWeb;
    private String                          companyDetails;
    private String                          companyAddress;
    private String                          companyPhone;
    private Map<String, List<String>> companyOpenHours;
    private String                          companyImageId;
    private String                          companyImageUrl;
    private Map<String, Double>             companyRating;
    private List<String>                    companyServices;
    private String                          companyContactName;
    private String                          companyEmail;
    private String                          companyFacebook;
    private String                          companyInstagram;
    private String                          companyYoutube;
    private String                          companyVimeo;
    /**
     * Unset doubles default to 0.0, so a Companies built without coordinates reports hasLocation()
     * as false.
     */
    private double                          companyLatitude;
    private double                          companyLongitude;

    /**
     * Leaves every string and collection null and both coordinates at 0.0.
     */
    public Companies() { }

    /**
     * Sets every field except the coordinates, which stay 0.0, so hasLocation() is false until
     * setCompanyLatitude or setCompanyLongitude is called.
     */
    public Companies(String companyId, String companyName, String companyType, String companyWeb, String companyDetails,
                     String companyAddress, String companyPhone, Map<String, List<String>> companyOpenHours, String companyImageId,
                     String companyImageUrl, Map<String, Double> companyRating, List<String> companyServices, String companyContactName,
                     String companyEmail, String companyFacebook, String companyInstagram, String companyYoutube, String companyVimeo) {
        this.companyId = companyId;
        this.companyName = companyName;
        this.companyType = companyType;
        this.companyWeb = companyWeb;
        this.companyDetails = companyDetails;
        this.companyAddress = companyAddress;
        this.companyPhone = companyPhone;
        this.companyOpenHours = companyOpenHours;
        this.companyImageId = companyImageId;
        this.companyImageUrl = companyImageUrl;
        this.companyRating = companyRating;
        this.companyServices = companyServices;
        this.companyContactName = companyContactName;
        this.companyEmail = companyEmail;
        this.companyFacebook = companyFacebook;
        this.companyInstagram = companyInstagram;
        this.companyYoutube = companyYoutube;
        this.companyVimeo = companyVimeo;
    }

    /**
     * Makes the same assignments as the constructor above, then copies coordinates from the lookup
     * result; result must not be null, because isDone() is called on it directly and a null throws
     * NullPointerException.
     */
    public Companies(String companyId, String companyName, String companyType, String companyWeb, String companyDetails,
                     String companyAddress, String companyPhone, Map<String, List<String>> companyOpenHours, String companyImageId,
                     String companyImageUrl, Map<String, Double> companyRating, List<String> companyServices, String companyContactName,
                     String companyEmail, String companyFacebook, String companyInstagram, String companyYoutube, String companyVimeo,
                     GeoPointResult result) {
        this.companyId = companyId;
        this.companyName = companyName;
        this.companyType = companyType;
        this.companyWeb = companyWeb;
        this.companyDetails = companyDetails;
        this.companyAddress = companyAddress;
        this.companyPhone = companyPhone;
        this.companyOpenHours = companyOpenHours;
        this.companyImageId = companyImageId;
        this.companyImageUrl = companyImageUrl;
        this.companyRating = companyRating;
        this.companyServices = companyServices;
        this.companyContactName = companyContactName;
        this.companyEmail = companyEmail;
        this.companyFacebook = companyFacebook;
        this.companyInstagram = companyInstagram;
        this.companyYoutube = companyYoutube;
        this.companyVimeo = companyVimeo;
        // isDone() is checked first, so getPoint() is only consulted once the lookup reports done;
        // a done lookup with no point, or an unfinished one, leaves both coordinates at 0.0 and
        // logs an error under the tag CompanyLocation.
        if (result.isDone() && result.getPoint() != null) {
            this.companyLatitude = result.getPoint().getLatitude();
            this.companyLongitude = result.getPoint().getLongitude();
        } else {
            Log.e("CompanyLocation", "IS NULL, LONGITUDE LATITUDE NOT SET");
        }
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyType() {
        return companyType;
    }

    public void setCompanyType(String companyType) {
        this.companyType = companyType;
    }

    public String getCompanyWeb() {
        return companyWeb;
    }

    public void setCompanyWeb(String companyWeb) {
        this.companyWeb = companyWeb;
    }

    public String getCompanyDetails() {
        return companyDetails;
    }

    public void setCompanyDetails(String companyDetails) {
        this.companyDetails = companyDetails;
    }

    public String getCompanyAddress() {
        return companyAddress;
    }

    public void setCompanyAddress(String companyAddress) {
        this.companyAddress = companyAddress;
    }

    public String getCompanyPhone() {
        return companyPhone;
    }

    public void setCompanyPhone(String companyPhone) {
        this.companyPhone = companyPhone;
    }

    /**
     * Returns the stored map itself, so edits through it change this company; the setter likewise
     * keeps the caller's reference.
     */
    public Map<String, List<String>> getCompanyOpenHours() {
        return companyOpenHours;
    }

    public void setCompanyOpenHours(Map<String, List<String>> companyOpenHours) {
        this.companyOpenHours = companyOpenHours;
    }

    public String getCompanyImageId() {
        return companyImageId;
    }

    public void setCompanyImageId(String companyImageId) {
        this.companyImageId = companyImageId;
    }

    public String getCompanyImageUrl() {
        return companyImageUrl;
    }

    public void setCompanyImageUrl(String companyImageUrl) {
        this.companyImageUrl = companyImageUrl;
    }

    /**
     * The rating map is shared in the same way as open hours: it is stored and handed out by
     * reference, not copied.
     */
    public Map<String, Double> getCompanyRating() {
        return companyRating;
    }

    public void setCompanyRating(Map<String, Double> companyRating) {
        this.companyRating = companyRating;
    }

    /**
     * The service list is shared in the same way, so adding to the returned list changes this
     * company.
     */
    public List<String> getCompanyServices() {
        return companyServices;
    }

    public void setCompanyServices(List<String> companyServices) {
        this.companyServices = companyServices;
    }


    public String getCompanyContactName() {
        return companyContactName;
    }

    public void setCompanyContactName(String companyContactName) {
        this.companyContactName = companyContactName;
    }

    public String getCompanyEmail() {
        return companyEmail;
    }

    public void setCompanyEmail(String companyEmail) {
        this.companyEmail = companyEmail;
    }

    public String getCompanyFacebook() {
        return companyFacebook;
    }

    public void setCompanyFacebook(String companyFacebook) {
        this.companyFacebook = companyFacebook;
    }

    public String getCompanyInstagram() {
        return companyInstagram;
    }

    public void setCompanyInstagram(String companyInstagram) {
        this.companyInstagram = companyInstagram;
    }

    public String getCompanyYoutube() {
        return companyYoutube;
    }

    public void setCompanyYoutube(String companyYoutube) {
        this.companyYoutube = companyYoutube;
    }

    /**
     * A location counts as present when either coordinate is nonzero: latitude 0.0 with longitude
     * 12.5 gives true, while both at 0.0 gives false, so a point at exactly 0,0 cannot be told
     * apart from no location.
     */
    public boolean hasLocation() {
        return companyLongitude != 0.0 || companyLatitude != 0.0;
    }

    public double getCompanyLatitude() {
        return companyLatitude;
    }

    /**
     * Setting just one coordinate to a nonzero value is enough to make hasLocation() return true.
     */
    public void setCompanyLatitude(double companyLatitude) {
        this.companyLatitude = companyLatitude;
    }

    public double getCompanyLongitude() {
        return companyLongitude;
    }

    public void setCompanyLongitude(double companyLongitude) {
        this.companyLongitude = companyLongitude;
    }

    public String getCompanyVimeo() {
        return companyVimeo;
    }

    public void setCompanyVimeo(String companyVimeo) {
        this.companyVimeo = companyVimeo;
    }
}
