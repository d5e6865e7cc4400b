/*
 * Data holder for an advert: an id, a title, a details text, an image id and an image URL, all
 * strings. It has an empty constructor, an all-fields constructor and a getter and setter for each
 * field.
 */
package com.dratelin.weddingapp.Objects.Model;

public class Adverts {

    private String advertsId;
    private String advertsTitle;
    private String advertsDetails;
    private String advertsImgId;
    private String advertsImgUrl;

    /**
     * Leaves every field null until the setters fill them, so readers of the getters must handle
     * null.
     */
    public Adverts() { }

    /**
     * Arguments are assigned in the order listed, and because all five are String, passing two in
     * the wrong order still compiles.
     */
    public Adverts(String advertsId, String advertsTitle, String advertsDetails, String advertsImgId, String advertsImgUrl) {
        this.advertsId = advertsId;
        this.advertsTitle = advertsTitle;
        this.advertsDetails = advertsDetails;
        this.advertsImgId = advertsImgId;
        this.advertsImgUrl = advertsImgUrl;
    }

    public String getAdvertsId() {
        return advertsId;
    }

    public void setAdvertsId(String advertsId) {
        this.advertsId = advertsId;
    }

    public String getAdvertsTitle() {
        return advertsTitle;
    }

    public void setAdvertsTitle(String advertsTitle) {
        this.advertsTitle = advertsTitle;
    }

    public String getAdvertsDetails() {
        return advertsDetails;
    }

    public void setAdvertsDetails(String advertsDetails) {
        this.advertsDetails = advertsDetails;
    }

    public String getAdvertsImgId() {
        return advertsImgId;
    }

    public void setAdvertsImgId(String advertsImgId) {
        this.advertsImgId = advertsImgId;
    }

    public String getAdvertsImgUrl() {
        return advertsImgUrl;
    }

    public void setAdvertsImgUrl(String advertsImgUrl) {
        this.advertsImgUrl = advertsImgUrl;
    }
}
