/*
 * Pairs a title with a list of strings. Both start null, and setItems keeps the caller's list
 * object as given.
 */
package alvedex.it.yougotour.util;

import java.util.ArrayList;

/**
 * A title with a list of strings (gallery image URLs).
 */
public class StringListBox {
    private String title;
    private ArrayList<String> items;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public ArrayList<String> getItems() { return items; }
    public void setItems(ArrayList<String> items) { this.items = items; }
}
