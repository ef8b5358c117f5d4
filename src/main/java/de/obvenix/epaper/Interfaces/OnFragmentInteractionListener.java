/*
 * Callbacks a hosting activity provides: fragment interaction, switching fragments with two ints
 * and an object, the login dialog and openAboDialog for an issue.
 */
package de.obvenix.epaper.Interfaces;

import android.net.Uri;

import de.obvenix.epaper.Models.IssuesModel;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);

    void runFragment(Class newFragment, int art_steuerung, int zoestruktur_steuerung, Object o);

    void openLoginDialog();

    void openAboDialog(IssuesModel issue);
}
