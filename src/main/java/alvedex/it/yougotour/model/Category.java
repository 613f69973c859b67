/*
 * Holds one choice of a search filter as text, and is Serializable, so instances can be put into
 * Bundle or Intent extras. The id setters turn numeric ids into decimal strings in the public
 * fields that callers read directly. The description setters fill the matching label fields.
 */
package alvedex.it.yougotour.model;

import java.io.Serializable;

/**
 * One choice of a search filter list (distance, price or category). distance, price and category
 * hold the id the web service knows, as text; distanceValue, priceValue and type hold the label.
 */
public class Category implements Serializable {
    public String distance;
    public String distanceValue;
    public String price;
    public String priceValue;
    public String category;
    public String type;
    private String selectedDistance;
    private String selectedPrice;
    private String selectedCategory;
    private String selectedType;

    /**
     * Stores the id as text: setDistanceId(5) leaves distance as "5". Price and category follow
     * the same rule.
     */
    public void setDistanceId(int id) { this.distance = String.valueOf(id); }
    public void setDistanceDescription(String description) { this.distanceValue = description; }

    public void setPriceId(int id) { this.price = String.valueOf(id); }
    public void setPriceDescription(String description) { this.priceValue = description; }

    public void setCategoryId(int id) { this.category = String.valueOf(id); }
    /**
     * The category label goes into type, not into category, which keeps the id.
     */
    public void setCategoryDescription(String description) { this.type = description; }

    public void setSelectedDistance(String selectedDistance) { this.selectedDistance = selectedDistance; }
    public void setSelectedPrice(String selectedPrice) { this.selectedPrice = selectedPrice; }
    public void setSelectedCategory(String selectedCategory) { this.selectedCategory = selectedCategory; }
    public void setSelectedType(String selectedType) { this.selectedType = selectedType; }
}
