/*
 * Renders each menu entry as one row whose title text carries the entry's icon on its left.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.obvenix.epaper.Models.MenuModel;
import de.obvenix.epaper.R;

import java.util.List;

/**
 * Zeilen des seitlichen Menüs: Titel mit Symbol.
 */
public class MenuListArrayAdapter extends ArrayAdapter<MenuModel> {

    public MenuListArrayAdapter(Context context, List<MenuModel> items) {
        // Resource 0 is passed because getView inflates menu_row itself and never uses the
        // superclass's row creation.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; only a missing one is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_row, parent, false);
        }
        MenuModel item = getItem(position);
        TextView title = convertView.findViewById(R.id.menu_title);
        title.setText(item.itemtitel);
        // itemthumb is taken as a drawable resource ID for the left side, and the zeros leave top,
        // right and bottom empty.
        title.setCompoundDrawablesWithIntrinsicBounds(item.itemthumb, 0, 0, 0);
        return convertView;
    }
}
