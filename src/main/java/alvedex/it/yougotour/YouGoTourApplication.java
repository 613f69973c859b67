/*
 * Holds app-wide state as public static fields that activities and fragments write and read to
 * pass flags, ids and draft data between screens. It also holds one SearchFilters instance for the
 * search criteria. Nothing here resets these fields, so each value lasts until a screen overwrites
 * it or the process ends. The filters object is created once with the class and reached only
 * through getFilters, so every caller shares the same instance.
 */
package alvedex.it.yougotour;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v7.app.ActionBarDrawerToggle;

import java.util.ArrayList;

import alvedex.it.yougotour.model.MerchantDetail;

/**
 * Application class: the state the screens share, held in static fields, and the search filters.
 */
public class YouGoTourApplication extends Application {

    // Session and user
    public static boolean isGuest;
    public static boolean loginRequired;
    public static String userId;

    // Drawer and action bar
    public static ActionBarDrawerToggle drawerToggle;
    public static boolean drawerToggleEnabled;
    public static boolean drawerIndicatorEnabled;
    public static boolean drawerEnabled;
    public static boolean hideDrawer;
    public static boolean showBackArrow;
    public static String toolbarTitle;

    // One-shot requests between screens
    public static boolean communityPending;
    public static boolean chatPending;
    public static boolean shopRestorePending;
    public static boolean cameraPending;
    public static boolean favouriteSet;
    public static boolean redirectToMain;

    // Places
    public static String defaultShopId = "";
    public static String merchantName;
    public static MerchantDetail selectedMerchant;
    public static boolean lockPageType;

    // Search
    public static String searchKeywords = "";
    public static boolean useSearchKeywords;
    public static boolean showVotedLocali;

    // Events
    public static String eventTitle = "";
    public static boolean loadAllEvents;
    public static boolean showSingleEvent;

    // Comments and reviews
    public static String commentId = "";
    public static boolean fromProfile;
    public static String replyAvatarUrl;
    /**
     * Starts as an empty list; CameraActivity appends photos to it and recreates it if it finds it
     * null.
     */
    public static ArrayList<Bitmap> reviewImages = new ArrayList<Bitmap>();
    public static String reviewRating = "";
    public static String reviewComment = "";
    public static boolean reviewEditMode;
    public static boolean showDeleteImages;

    // Chat and forum
    public static String currentThreadId;
    public static boolean inForumThread;
    public static boolean chatFragmentOpen;
    public static boolean forumFragmentOpen;
    public static boolean forumEnabled;
    public static boolean chatListOpenedFromDialog;
    public static boolean chatDialogSuppressed;

    /**
     * The reference is final and never changes; only its contents change, through the setters.
     */
    private static final SearchFilters filters = new SearchFilters();

    public static SearchFilters getFilters() {
        return filters;
    }

    /**
     * Search filters. Distance, price and category hold the ids the web service knows, as text;
     * the labels hold the texts shown for them, null until one is chosen.
     */
    public static class SearchFilters {
        /**
         * The ids start as "" rather than null, so a fresh instance means no filter has been
         * chosen.
         */
        private String distance = "";
        private String price = "";
        private String category = "";
        private String keywords = "";
        private String distanceLabel;
        private String priceLabel;
        private String typeLabel;

        public String getDistanceLabel() { return distanceLabel; }
        public void setDistanceLabel(String distanceLabel) { this.distanceLabel = distanceLabel; }

        public String getPriceLabel() { return priceLabel; }
        public void setPriceLabel(String priceLabel) { this.priceLabel = priceLabel; }

        public String getTypeLabel() { return typeLabel; }
        public void setTypeLabel(String typeLabel) { this.typeLabel = typeLabel; }

        // Setting an id clears its label; SearchListFragment sets the label right after the id.
        public String getDistance() { return distance; }
        /**
         * Example: setDistance("5") leaves distanceLabel null until setDistanceLabel is called.
         */
        public void setDistance(String distance) { this.distance = distance; this.distanceLabel = null; }

        public String getPrice() { return price; }
        public void setPrice(String price) { this.price = price; this.priceLabel = null; }

        public String getCategory() { return category; }
        public void setCategory(String category) { this.category = category; this.typeLabel = null; }
        /**
         * getType, setType and getTypeId are other names for the category id; setType clears
         * typeLabel just as setCategory does.
         */
        public String getType() { return category; }
        public void setType(String type) { this.category = type; this.typeLabel = null; }
        public String getTypeId() { return category; }

        public String getKeywords() { return keywords; }
        /**
         * Keywords have no label and are kept apart from the static searchKeywords field.
         */
        public void setKeywords(String keywords) { this.keywords = keywords; }
    }
}
