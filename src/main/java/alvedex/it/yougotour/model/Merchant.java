/*
 * Holds one place as listed, filled by setters with the service's text. The counts for reviews,
 * gallery, events and reports stay text with empty defaults. The score is also kept as text and is
 * parsed only when getRating is called, so a bad score never makes the setter fail. MerchantDetail
 * extends this class with page-only fields.
 */
package alvedex.it.yougotour.model;

/**
 * A place as listed in search results; MerchantDetail adds the place page data.
 */
public class Merchant {
    private int id;
    private String name;
    private String address = "";
    /**
     * The logo, score, distance, phone, description and background start null, unlike the empty
     * defaults of address, email, website and the counts.
     */
    private String logo;
    private String score;
    private String totalReviews = "";
    private String totalGallery = "";
    private String distance;
    private boolean chatEnabled;
    private String email = "";
    private String website = "";
    private String phone;
    private String description;
    private String background;
    private String totalEvents = "";
    private String reports = "";
    /**
     * Primitive, so it is false until setFavorite stores a value.
     */
    private boolean favorite;
    /**
     * A Boolean object that can be null, true or false. getFullPage hands it back unchanged, so
     * callers have three cases to handle.
     */
    private Boolean published;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getLogoUrl() { return logo; }
    public void setLogo(String logo) { this.logo = logo; }

    /** The score as a number, null when there is none. */
    public Float getRating() {
        try {
            // For example "4.2" gives 4.2, null gives null, and "abc" falls into the catch and
            // also gives null.
            return score == null ? null : Float.valueOf(score);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    public void setScore(String score) { this.score = score; }

    public String getReviewCount() { return totalReviews; }
    public void setTotalReviews(String totalReviews) { this.totalReviews = totalReviews; }

    public String getGalleryCount() { return totalGallery; }
    public void setTotalGallery(String totalGallery) { this.totalGallery = totalGallery; }

    public String getDistance() { return distance; }
    public void setDistance(String distance) { this.distance = distance; }

    public boolean isChatEnabled() { return chatEnabled; }
    public void setChatEnabled(boolean chatEnabled) { this.chatEnabled = chatEnabled; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getWebsite() { return website; }
    public void setWebsite(String website) { this.website = website; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getBackgroundUrl() { return background; }
    public void setBackground(String background) { this.background = background; }

    public String getEventCount() { return totalEvents; }
    public void setTotalEvents(String totalEvents) { this.totalEvents = totalEvents; }

    public String getReportCount() { return reports; }
    public void setReports(String reports) { this.reports = reports; }

    public boolean isFavorite() { return favorite; }
    /**
     * The Boolean argument is unboxed into the primitive field, so it must not be null.
     */
    public void setFavorite(Boolean favorite) { this.favorite = favorite; }

    public Boolean getFullPage() { return published; }
    public void setPublished(Boolean published) { this.published = published; }
}
