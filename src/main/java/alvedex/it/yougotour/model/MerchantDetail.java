/*
 * Adds a Facebook value and a short description to a Merchant, each stored through its setter.
 */
package alvedex.it.yougotour.model;

/**
 * A place with the data of its page.
 */
public class MerchantDetail extends Merchant {
    private String facebook;
    private String shortDescription;

    public void setFacebook(String facebook) { this.facebook = facebook; }

    public void setShortDescription(String shortDescription) { this.shortDescription = shortDescription; }
}
