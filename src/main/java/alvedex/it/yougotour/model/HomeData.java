/*
 * Holds the home page content, filled by setters: the user name, the banner, the nearby count, the
 * new-chat flag, and the event and forum lists. The lists are stored as given and stay null until
 * set, so readers must handle null. bannerUrl starts empty, while bannerImage starts null.
 */
package alvedex.it.yougotour.model;

import java.util.ArrayList;

/**
 * Content of the home page.
 */
public class HomeData {
    private String userName;
    private String bannerUrl = "";
    private String bannerImage;
    private String nearbyCount;
    private boolean newChat;
    private ArrayList<Event> events;
    private ArrayList<ForumPost> forumPosts;

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    /**
     * The banner's link comes from getLinkUrl and its picture from getImageUrl.
     */
    public String getLinkUrl() { return bannerUrl; }
    public void setBannerUrl(String bannerUrl) { this.bannerUrl = bannerUrl; }

    public String getImageUrl() { return bannerImage; }
    public void setBannerImage(String bannerImage) { this.bannerImage = bannerImage; }

    public String getNearbyCount() { return nearbyCount; }
    public void setNearbyCount(String nearbyCount) { this.nearbyCount = nearbyCount; }

    /**
     * False until setNewChat(true) is called.
     */
    public boolean hasNewChats() { return newChat; }
    public void setNewChat(boolean newChat) { this.newChat = newChat; }

    public ArrayList<Event> getEvents() { return events; }
    public void setEvents(ArrayList<Event> events) { this.events = events; }

    public ArrayList<ForumPost> getForumPosts() { return forumPosts; }
    public void setForumPosts(ArrayList<ForumPost> forumPosts) { this.forumPosts = forumPosts; }
}
