/*
 * Holds a user's profile page values as text, all starting empty. getUserName and getName both
 * return the full name. First name, last name and email are stored through setters only.
 */
package alvedex.it.yougotour.model;

/**
 * A user's profile page data.
 */
public class UserProfile {
    private String fullName = "";
    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private String registrationDate = "";
    private String totalReviews = "";
    private String reviewCount = "";
    private String favoritesCount = "";
    private String chatCount = "";
    private String profileImage = "";

    public String getUserName() { return fullName; }
    public String getName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }

    public void setFirstName(String firstName) { this.firstName = firstName; }

    public void setLastName(String lastName) { this.lastName = lastName; }

    public void setEmail(String email) { this.email = email; }

    public String getRegistrationDate() { return registrationDate; }
    public void setRegistrationDate(String registrationDate) { this.registrationDate = registrationDate; }

    /**
     * getScore returns totalReviews, a different field from the reviewCount that getReviewsCount
     * returns; each has its own setter.
     */
    public String getScore() { return totalReviews; }
    public void setTotalReviews(String totalReviews) { this.totalReviews = totalReviews; }

    public String getReviewsCount() { return reviewCount; }
    public void setReviewCount(String reviewCount) { this.reviewCount = reviewCount; }

    /**
     * Read as getFavouritesCount but set through setFavoritesCount.
     */
    public String getFavouritesCount() { return favoritesCount; }
    public void setFavoritesCount(String favoritesCount) { this.favoritesCount = favoritesCount; }

    /**
     * The counts stay text as received; no number parsing happens here.
     */
    public String getChatCount() { return chatCount; }
    public void setChatCount(String chatCount) { this.chatCount = chatCount; }

    /**
     * The avatar URL is the profileImage field.
     */
    public String getAvatarUrl() { return profileImage; }
    public void setProfileImage(String profileImage) { this.profileImage = profileImage; }
}
