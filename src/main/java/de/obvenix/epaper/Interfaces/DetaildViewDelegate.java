/*
 * Declares no methods, so implementing it adds no obligations.
 */
package de.obvenix.epaper.Interfaces;

public interface DetaildViewDelegate {
}
