/*
 * A ListView that resolves its hover state after a post: pendingHoverCheck holds the posted check,
 * and drawableStateChanged is public so that the check (DeferredAction kind 5) can refresh the
 * drawable state. AppCompat's own DropDownListView does this but is package-private.
 */
package views;

import android.content.Context;
import android.widget.ListView;

public class HoverListView extends ListView {
    public Runnable pendingHoverCheck;

    public HoverListView(Context context) {
        super(context);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
    }
}
