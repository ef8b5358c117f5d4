/*
 * Declares no fields or methods, so instances carry no data of their own.
 */
package de.obvenix.epaper.Models;

public class SectionModel {
}
