/*
 * Callback with one method, reloadIssues, which takes no arguments and returns nothing.
 */
package de.obvenix.epaper.Interfaces;

public interface IIssuesReload {
    void reloadIssues();
}
