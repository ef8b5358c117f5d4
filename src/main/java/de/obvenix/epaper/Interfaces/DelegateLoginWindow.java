/*
 * Callback with one method, openLoginIn, which takes no arguments and returns nothing.
 */
package de.obvenix.epaper.Interfaces;

public interface DelegateLoginWindow {
    void openLoginIn();
}
