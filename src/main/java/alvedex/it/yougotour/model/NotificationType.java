/*
 * Pairs a notification level id with its description. Both start empty, so the getters return ""
 * until set.
 */
package alvedex.it.yougotour.model;

/**
 * A notification level the user can choose.
 */
public class NotificationType {
    private String id = "";
    private String description = "";

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
