/*
 * Fragment for searching stored articles. A button click reads the search field, rejects empty
 * input with a toast, and otherwise binds the results of DBConnect.searchElements to the article
 * list through a new ArtikelListArrayAdapter.
 */
package de.obvenix.epaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import de.obvenix.epaper.ArrayAdapter.ArtikelListArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.util.DBConnect;

/**
 * Suche in den gespeicherten Artikeln.
 */
public class SuchPage extends M31FragmentExt {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_such_page, container, false);
        EditText suchfeld = view.findViewById(R.id.suchfeld);
        ListView listView = view.findViewById(R.id.artikel_list);
        view.findViewById(R.id.suchbutton).setOnClickListener(v -> {
            // Trimming makes input of only spaces count as empty, e.g. "   " becomes "" and shows
            // the toast instead of searching.
            String begriff = suchfeld.getText().toString().trim();
            if (begriff.isEmpty()) {
                Toast.makeText(getContext(), "Bitte geben Sie einen Suchbegriff ein.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Each search creates a new adapter for the same list view; no reference to the
            // previous one is held here.
            new ArtikelListArrayAdapter(listView, DBConnect.getInstance().searchElements(begriff), false);
        });
        return view;
    }
}
