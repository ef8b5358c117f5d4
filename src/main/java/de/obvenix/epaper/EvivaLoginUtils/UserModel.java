/*
 * Plain data holder for a logged-in user: credentials, customer and session values, name fields,
 * an access level and a product list.
 */
package de.obvenix.epaper.EvivaLoginUtils;

import java.util.LinkedList;

public class UserModel {
    public String login;
    public String passwort;
    public String custid;
    public String session;
    public String salutation;
    public String givenname;
    public String surname;
    public String subscriptionnumber;
    public int accesslevel;
    public LinkedList<UserProductsModel> userProducts = new LinkedList<>();
}
