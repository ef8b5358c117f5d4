package de.obvenix.epaper.CostomControls;

import androidx.fragment.app.Fragment;

/**
 * Basis aller Screens, die MainActivity.runFragment öffnet. mObject ist das Objekt, das der Aufrufer
 * mitgibt (meist die Ausgabe).
 */
public class M31FragmentExt extends Fragment {

    public Object mObject;

    public void zuruebersicht() {
    }
}
