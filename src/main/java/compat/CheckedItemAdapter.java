/*
 * The list adapter a JsonDecoder dialog falls back to for plain text items, as AppCompat's
 * package-private AlertController.CheckedItemAdapter.
 */
package compat;

import android.content.Context;
import android.widget.ArrayAdapter;

public final class CheckedItemAdapter extends ArrayAdapter<CharSequence> {
    public CheckedItemAdapter(Context context, int resource, int textViewResourceId, CharSequence[] objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
