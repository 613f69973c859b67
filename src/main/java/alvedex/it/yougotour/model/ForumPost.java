/*
 * Serves both a thread and a post of a thread. getId and getThreadId return the same id,
 * getContent and getTopicContent the same text, and getImageUrl and getProfileImageUrl the same
 * user image. The strings start empty and both ids start at -1 until set.
 */
package alvedex.it.yougotour.model;

/**
 * A forum thread or one post of a thread.
 */
public class ForumPost {
    /**
     * Starts at -1, so a post never given an id returns -1 from both id getters.
     */
    private int id = -1;
    private int userId = -1;
    private String title = "";
    private String text = "";
    private String insertDate = "";
    private String userName = "";
    private String userImage = "";
    private String registrationDate = "";
    private String totalReviews = "";
    private boolean newPost;

    public int getId() { return id; }
    public int getThreadId() { return id; }
    public void setId(int id) { this.id = id; }

    public void setUserId(int userId) { this.userId = userId; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getContent() { return text; }
    public String getTopicContent() { return text; }
    public void setText(String text) { this.text = text; }

    public String getDate() { return insertDate; }
    public void setInsertDate(String insertDate) { this.insertDate = insertDate; }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public String getImageUrl() { return userImage; }
    public String getProfileImageUrl() { return userImage; }
    public void setUserImage(String userImage) { this.userImage = userImage; }

    public String getRegisteredText() { return registrationDate; }
    public void setRegistrationDate(String registrationDate) { this.registrationDate = registrationDate; }

    /**
     * Both getScore and getReviewCount return the total reviews text.
     */
    public String getScore() { return totalReviews; }
    public String getReviewCount() { return totalReviews; }
    public void setTotalReviews(String totalReviews) { this.totalReviews = totalReviews; }

    /**
     * isHighlighted reports the newPost flag, which is false until setNewPost(true) is called.
     */
    public boolean isHighlighted() { return newPost; }
    public void setNewPost(boolean newPost) { this.newPost = newPost; }
}
