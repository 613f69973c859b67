/*
 * Holds one weekday's two opening slots as text, with every field starting empty. The getters name
 * the slots first and second: getFirstStart and getFirstEnd read the morning opening and closing
 * times, and getSecondStart and getSecondEnd read the afternoon ones. The closed value is text
 * stored by setClosed.
 */
package alvedex.it.yougotour.model;

/**
 * Opening hours of one weekday: a morning and an afternoon slot.
 */
public class OpeningHours {
    private String day = "";
    private String morningOpen = "";
    private String morningClose = "";
    private String afternoonOpen = "";
    private String afternoonClose = "";
    private String closed = "";

    public String getDay() { return day; }
    public void setDay(String day) { this.day = day; }

    public String getFirstStart() { return morningOpen; }
    public void setMorningOpen(String morningOpen) { this.morningOpen = morningOpen; }

    public String getFirstEnd() { return morningClose; }
    public void setMorningClose(String morningClose) { this.morningClose = morningClose; }

    public String getSecondStart() { return afternoonOpen; }
    public void setAfternoonOpen(String afternoonOpen) { this.afternoonOpen = afternoonOpen; }

    public String getSecondEnd() { return afternoonClose; }
    public void setAfternoonClose(String afternoonClose) { this.afternoonClose = afternoonClose; }

    public void setClosed(String closed) { this.closed = closed; }
}
