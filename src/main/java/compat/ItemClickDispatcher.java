/*
 * Forwards a click on a JsonDecoder dialog's list to the params' click listener with the item's
 * position. A plain list closes the dialog after the click; a single-choice list stays open so the
 * choice can change.
 */
package compat;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickDispatcher implements AdapterView.OnItemClickListener {
    private final DialogParams params;
    private final ModalDialog.Controller controller;

    public ItemClickDispatcher(DialogParams params, ModalDialog.Controller controller) {
        this.params = params;
        this.controller = controller;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        params.onClickListener.onClick(controller.dialog, position);
        if (!params.isSingleChoice) {
            controller.dialog.dismiss();
        }
    }
}
