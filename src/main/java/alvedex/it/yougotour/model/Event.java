/*
 * Plain holder for one event, filled through setters and read through getters, several of which
 * are aliases: getName and getTitle both read title, and getDate and getStartDate both read
 * startDate. Title, image, start date, favourite and address start as empty strings; the other
 * strings stay null until set.
 */
package alvedex.it.yougotour.model;

/**
 * An event of a place. Its name is its title, its date its start date.
 */
public class Event {
    private String id;
    private String localeId;
    private String text;
    private String title = "";
    private String type;
    private String image = "";
    private String startDate = "";
    private String endDate;
    private String distance;
    private boolean chatEnabled;
    private String logo;
    /**
     * Written by setScore, which parses the service's text. It is also public, so callers may read
     * or set it directly.
     */
    public float rating;
    private String favorite = "";
    private String address = "";

    public String getEventId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getLocalId() { return localeId; }
    public void setLocaleId(String localeId) { this.localeId = localeId; }

    public String getDescription() { return text; }
    public void setText(String text) { this.text = text; }

    public String getTitle() { return title; }
    public String getName() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getEventType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }

    public String getStartDate() { return startDate; }
    public String getDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }

    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }

    public String getDistance() { return distance; }
    public void setDistance(String distance) { this.distance = distance; }

    /**
     * False until setChatEnabled(true) is called.
     */
    public boolean hasChat() { return chatEnabled; }
    public void setChatEnabled(boolean chatEnabled) { this.chatEnabled = chatEnabled; }

    public String getProfileImageUrl() { return logo; }
    public void setLogo(String logo) { this.logo = logo; }

    public float getRating() { return rating; }
    /**
     * For example "3.5" gives 3.5, and a non-numeric text such as "-" gives 0.
     */
    public void setScore(String score) {
        try {
            this.rating = Float.parseFloat(score);
        } catch (NumberFormatException e) {
            this.rating = 0;
        }
    }

    /**
     * The favourite flag is kept as the text received, not as a boolean.
     */
    public String getFavourite() { return favorite; }
    public void setFavorite(String favorite) { this.favorite = favorite; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
}
