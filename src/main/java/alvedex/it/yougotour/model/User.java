/*
 * Holds the logged-in user's fields as strings, all null until set. ClientBuilder builds one from
 * the stored user id and saves its id back.
 */
package alvedex.it.yougotour.model;

/**
 * The logged-in user.
 */
public class User {
    /**
     * The id is text, the same value ClientBuilder reads from and writes to the preferences.
     */
    private String id;
    private String username;
    private String email;
    private String group;
    private String facebookId;
    private String localeId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public void setEmail(String email) { this.email = email; }

    public String getGroup() { return group; }
    public void setGroup(String group) { this.group = group; }

    public void setFacebookId(String facebookId) { this.facebookId = facebookId; }

    public void setLocaleId(String localeId) { this.localeId = localeId; }
}
