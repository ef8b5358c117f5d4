/*
 * Shows articles as two-line rows of title and teaser, and opens a tapped article in a dialog
 * whose button toggles its favorite flag through DBConnect. The constructor attaches the adapter
 * to its ListView as both adapter and click listener, so callers only need to construct it. With
 * nurMerkliste set, an article whose flag reads false after the toggle is removed from the list.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.util.DBConnect;

import java.util.List;

/**
 * Artikelliste (Titel und Teaser) der Artikel-, Such- und Merklisten-Screens. Ein Tipp zeigt den
 * Artikel im Dialog mit einem Knopf, der ihn auf die Merkliste setzt oder davon entfernt; mit
 * nurMerkliste verschwindet ein entfernter Artikel aus der Liste.
 */
public class ArtikelListArrayAdapter extends ArrayAdapter<PageElementModel> implements AdapterView.OnItemClickListener {

    /**
     * Set once in the constructor; only when true can the dialog button remove rows.
     */
    private boolean mNurMerkliste;

    public ArtikelListArrayAdapter(ListView listView, List<PageElementModel> items, boolean nurMerkliste) {
        super(listView.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, items);
        mNurMerkliste = nurMerkliste;
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the two-line row and writes item.toString() into
        // text1, so both lines are overwritten next.
        View view = super.getView(position, convertView, parent);
        PageElementModel item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.articletitle);
        ((TextView) view.findViewById(android.R.id.text2)).setText(item.articleteaser);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PageElementModel item = getItem(position);
        // The button label comes from the flag as it is when the dialog opens. The message joins
        // the subtitle, a blank line and the article text parsed as HTML, and concat keeps the
        // HTML spans.
        new AlertDialog.Builder(getContext())
                .setTitle(item.articletitle)
                .setMessage(TextUtils.concat(item.articlesubtitle, "\n\n", Html.fromHtml(item.articletext)))
                .setPositiveButton(item.istfavorit ? "Von der Merkliste entfernen" : "Auf die Merkliste", (dialog, which) -> {
                    DBConnect.getInstance().setFavorit(item, !item.istfavorit);
                    // Reads item.istfavorit after setFavorit returns, so whether the row goes
                    // depends on the flag's value at that point; remove also refreshes the list.
                    if (mNurMerkliste && !item.istfavorit) {
                        remove(item);
                    }
                })
                .setNegativeButton("Schließen", null)
                .show();
    }
}
