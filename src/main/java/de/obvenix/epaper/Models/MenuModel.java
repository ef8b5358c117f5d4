package de.obvenix.epaper.Models;

/**
 * Ein Eintrag im seitlichen Menü oder in der Toolbar.
 */
public class MenuModel {
    public String itemtitel;
    public int itemthumb;
    public int itemid;
}
