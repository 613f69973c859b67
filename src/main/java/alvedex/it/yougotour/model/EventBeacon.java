/*
 * Pairs an event id with a place id. Both start empty, so the getters return "" until a value is
 * set.
 */
package alvedex.it.yougotour.model;

/**
 * Event and place a beacon points to.
 */
public class EventBeacon {
    private String id = "";
    private String localeId = "";

    public String getEventId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getLocaleId() { return localeId; }
    public void setLocaleId(String localeId) { this.localeId = localeId; }
}
