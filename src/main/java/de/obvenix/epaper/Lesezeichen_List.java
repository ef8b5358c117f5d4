/*
 * Fragment whose view holds the saved articles: it inflates the list layout and binds the result
 * of DBConnect.getFavoriten to the artikel_list view through an ArtikelListArrayAdapter.
 */
package de.obvenix.epaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.obvenix.epaper.ArrayAdapter.ArtikelListArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.util.DBConnect;

/**
 * Merkliste: die gemerkten Artikel.
 */
public class Lesezeichen_List extends M31FragmentExt {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesezeichen_list, container, false);
        // The adapter is not kept in a field; its constructor gets the list view, and true is
        // passed here while the search and issue lists pass false.
        new ArtikelListArrayAdapter(view.findViewById(R.id.artikel_list), DBConnect.getInstance().getFavoriten(), true);
        return view;
    }
}
