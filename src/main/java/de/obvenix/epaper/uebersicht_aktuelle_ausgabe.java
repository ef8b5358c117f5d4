/*
 * Fragment that lists the articles of one issue. It resolves the issue from the second int
 * argument. Then it either shows stored articles directly, or fetches the issue's elements from
 * getElements.php, saves them and shows them. Display always reads back from DBConnect and sorts
 * before binding, so the stored and the fetched paths show the same order.
 */
package de.obvenix.epaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import de.obvenix.epaper.ArrayAdapter.ArtikelListArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31JsonFetch;

import java.util.Collections;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Die Artikel einer Ausgabe (zweites int: ihre id, 0 für die neueste Hauptausgabe). Noch nicht
 * gespeicherte Artikel werden über getElements.php geladen und gespeichert.
 */
public class uebersicht_aktuelle_ausgabe extends M31FragmentExt implements M31JsonFetchDelegate {

    private ListView mListView;
    private IssuesModel mIssue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_uebersicht_aktuelle_ausgabe, container, false);
        mListView = view.findViewById(R.id.artikel_list);
        // getArguments must be non-null. An id of 0 takes the first entry of
        // GetIssuesWithPages(false), and getFirst throws NoSuchElementException if that list is
        // empty.
        int id = getArguments().getInt(AppConfig.FRAGARGS2INT);
        DBConnect db = DBConnect.getInstance();
        mIssue = id == 0 ? db.GetIssuesWithPages(false).getFirst() : db.GetIssueByID(id);
        if (db.isElementsLoad(mIssue.id)) {
            zeigeArtikel();
        } else {
            // The answer arrives in didfinishFetchingJson, or in didReceiveError on failure.
            new M31JsonFetch(getContext(), this, 0).getJsonResponse(new AppConfig().CompletePath + "getElements.php?issueid=" + mIssue.id, 0);
        }
        return view;
    }

    /**
     * Gespeichert werden die Elemente mit articleID > 0 und ihre Unterartikel.
     */
    @Override
    public boolean didfinishFetchingJson(JSONObject responseJSON, Integer requestId) {
        LinkedList<PageElementModel> artikel = new LinkedList<>();
        JSONArray elements = responseJSON.optJSONArray("elements");
        for (int i = 0; i < elements.length(); i++) {
            PageElementModel element = new PageElementModel(elements.optJSONObject(i), mIssue.pubdate, mIssue.id);
            // Elements with articleID 0 or less are not saved themselves, but their child articles
            // are always added. E.g. a container with articleID 0 and two children adds two
            // entries.
            if (element.articleID > 0) {
                artikel.add(element);
            }
            artikel.addAll(element.childElementsArtikel);
        }
        DBConnect.getInstance().saveElements(artikel);
        // The articles are saved even if the fragment was removed meanwhile; only the display is
        // skipped.
        if (isAdded()) {
            zeigeArtikel();
        }
        return true;
    }

    @Override
    public void didReceiveError(VolleyError error) {
        if (isAdded()) {
            Toast.makeText(getContext(), "Die Artikel konnten nicht geladen werden.", Toast.LENGTH_LONG).show();
        }
    }

    private void zeigeArtikel() {
        LinkedList<PageElementModel> artikel = DBConnect.getInstance().getElements(mIssue.id);
        // compareTo: die höhere Seitenzahl zuerst, auf einer Seite das kleinere Gewicht zuerst
        Collections.sort(artikel);
        new ArtikelListArrayAdapter(mListView, artikel, false);
    }
}
