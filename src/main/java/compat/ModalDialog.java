/*
 * The AppCompat alert dialog that JsonDecoder.buildDialog fills in. The library's own
 * AlertController is package-private, so controller here only holds what buildDialog sets, and
 * the dialog hands it to its public setters when it is created.
 */
package compat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class ModalDialog extends AlertDialog {
    public final Controller controller;

    public ModalDialog(Context context, int theme) {
        super(context, theme);
        controller = new Controller(this);
    }

    /**
     * An id with a package part is a theme already; anything else, 0 included, gives the
     * alertDialogTheme of the context's theme, as AlertDialog.Builder resolves it.
     */
    public static int resolveTheme(Context context, int id) {
        if (((id >>> 24) & 0xff) >= 1) {
            return id;
        }
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.alertDialogTheme, value, true);
        return value.resourceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The settings have to be in place before AlertDialog lays out its views.
        if (controller.customTitleView != null) {
            setCustomTitle(controller.customTitleView);
        } else {
            if (controller.title != null) {
                setTitle(controller.title);
            }
            if (controller.icon != null) {
                setIcon(controller.icon);
            }
        }
        ListView listView = controller.listView;
        if (listView != null) {
            listView.setAdapter(controller.adapter);
            if (controller.checkedItem > -1) {
                listView.setItemChecked(controller.checkedItem, true);
                listView.setSelection(controller.checkedItem);
            }
            setView(listView);
        }
        super.onCreate(savedInstanceState);
    }

    /** What buildDialog sets on the dialog, plus the list layouts the dialog theme names. */
    public static final class Controller {
        public final ModalDialog dialog;
        public View customTitleView;
        public CharSequence title;
        public Drawable icon;
        // The title and icon views are made when the dialog is created, after buildDialog has
        // run, so they are null there and buildDialog only stores the title and icon.
        public TextView titleView;
        public ImageView iconView;
        public final int listLayout;
        public final int singleChoiceItemLayout;
        public final int listItemLayout;
        public ListAdapter adapter;
        public int checkedItem = -1;
        public ListView listView;

        Controller(ModalDialog dialog) {
            this.dialog = dialog;
            TypedArray a = dialog.getContext().obtainStyledAttributes(null,
                    androidx.appcompat.R.styleable.AlertDialog, androidx.appcompat.R.attr.alertDialogStyle, 0);
            listLayout = a.getResourceId(androidx.appcompat.R.styleable.AlertDialog_listLayout, 0);
            singleChoiceItemLayout = a.getResourceId(androidx.appcompat.R.styleable.AlertDialog_singleChoiceItemLayout, 0);
            listItemLayout = a.getResourceId(androidx.appcompat.R.styleable.AlertDialog_listItemLayout, 0);
            a.recycle();
        }
    }
}
