/*
 * Holds one product name per entry of a user's product list.
 */
package de.obvenix.epaper.EvivaLoginUtils;

public class UserProductsModel {
    public String productname;
}
