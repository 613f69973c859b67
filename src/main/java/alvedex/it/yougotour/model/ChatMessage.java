/*
 * Plain holder for one chat message, filled through its setters and read by the chat screens. The
 * string fields start empty, so their getters return "" rather than null unless a setter stores
 * null. The int ids start at 0.
 */
package alvedex.it.yougotour.model;

/**
 * A chat message; in the chat list, one conversation.
 */
public class ChatMessage {
    private int id;
    private int userId;
    private int destUserId;
    private int threadId;
    private String title = "";
    private String text = "";
    private String insertDate = "";
    private String userImage = "";
    private boolean read;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    /**
     * The sender is the userId field that setUserId stores.
     */
    public int getSenderId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }

    public int getDestUserId() { return destUserId; }
    public void setDestUserId(int destUserId) { this.destUserId = destUserId; }

    public void setThreadId(int threadId) { this.threadId = threadId; }

    /**
     * getName reads the title field; there is no separate name field.
     */
    public String getName() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public String getDate() { return insertDate; }
    public void setInsertDate(String insertDate) { this.insertDate = insertDate; }

    public String getImageUrl() { return userImage; }
    public void setUserImage(String userImage) { this.userImage = userImage; }

    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
}
