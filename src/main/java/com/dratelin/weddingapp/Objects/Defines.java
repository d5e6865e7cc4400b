/*
 * Groups app-wide constants into nested classes: tuning values, database node names, intent extra
 * keys and a one-time flag. Several fields are static but not final, so any code can change them
 * at run time, and every reader sees the change.
 */
package com.dratelin.weddingapp.Objects;

public class Defines {

    public static class Constants {
        public static int DEFAULT_NEARBY_RANGE = 10;

        // Prevent multi-clicking result in a view.
        public static final long PREVENT_MULTI_CLICK_TIME = 750;
    }

    public static class DatabaseReferences{
        public static final String MESSENGER_REF = "MessengerTestRoot";
        public static final String USERNAME_REF = "UserName";
        public static final String MESSENGER_USERS_REF = "users";
        public static final String MESSENGER_USER_META_REF = "meta";
        public static final String MESSENGER_USER_META_NAME_REF = "name";
        public static final String MESSENGER_USER_META_IMAGE_REF = "pictureURL";
        public static final String MESSENGER_USER_META_THUMBNAIL_REF = "pictureURLThumbnail";

        /**
         * Matches the "Company" node that SessionManager reads, where each company is stored under
         * its owner's user id.
         */
        public static final String COMPANY_REF = "Company";
    }

    public static class Keys {
        public final static String COMPANY_INTENT_EXTRA = "company_to_new_activity";
        public final static String META_INTENT_EXTRA = "company_user_meta_data";
        public final static String FAVOURITES_INTENT_EXTRA = "is_favourite";
        public static final String INTENT_PICTURE= "popup_image_url";

        public static String DEFAULT_MAP_RATING = "Default Rating";
    }

    public static class Once{
        /**
         * Starts as true; as a mutable static field it keeps whatever value it is given for the
         * life of the process.
         */
        public static boolean chatSDKInitilaizationOnSearchActivity = true;
    }
}
