/*
 * Plain holder for one review, filled through setters. The reply fields start empty and the image
 * list starts as an empty list, so an unanswered review without photos still yields "" and an
 * empty gallery. The score arrives as text and setScore turns it into the float rating.
 */
package alvedex.it.yougotour.model;

import java.util.ArrayList;

/**
 * A review of a place, with the place's reply if any.
 */
public class Comment {
    private String id;
    /**
     * An Integer, so it stays null until setParentId is called.
     */
    private Integer parentId;
    private String replyText = "";
    private String replyDate = "";
    private String replyUserName = "";
    public String text;
    public String date;
    private String userImage;
    private String userName;
    /**
     * setImages replaces this with the caller's own list object, so later changes to that list
     * show here too.
     */
    private ArrayList<String> images = new ArrayList<String>();
    public float rating;

    public String getCommentId() { return id; }
    public void setId(String id) { this.id = id; }

    public Integer getParentId() { return parentId; }
    public void setParentId(int parentId) { this.parentId = parentId; }

    public String getReplyText() { return replyText; }
    public void setReplyText(String replyText) { this.replyText = replyText; }

    public String getReplyDate() { return replyDate; }
    public void setReplyDate(String replyDate) { this.replyDate = replyDate; }

    public String getReplyUserName() { return replyUserName; }
    public void setReplyUserName(String replyUserName) { this.replyUserName = replyUserName; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public String getImageUrl() { return userImage; }
    public void setUserImage(String userImage) { this.userImage = userImage; }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public ArrayList<String> getGallery() { return images; }
    public void setImages(ArrayList<String> images) { this.images = images; }

    public float getRating() { return rating; }
    /**
     * Parses the text: "4.5" gives 4.5, and text that is not a number, such as "n/a", gives 0.
     */
    public void setScore(String score) {
        try {
            this.rating = Float.parseFloat(score);
        } catch (NumberFormatException e) {
            this.rating = 0;
        }
    }
}
