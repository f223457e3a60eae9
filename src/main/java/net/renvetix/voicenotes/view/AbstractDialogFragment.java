package net.renvetix.voicenotes.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import net.renvetix.voicenotes.R;
import net.renvetix.voicenotes.util.UiHelper;

/**
 * Builds an AlertDialog from subclass hooks. A zero icon or label, or a null title or view, leaves
 * that part out.
 */
public abstract class AbstractDialogFragment
        extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // --- Icon ---
        @DrawableRes int icon = getIcon();
        if (icon != 0) {
            final int color = ContextCompat.getColor(context,
                    R.color.colorAccent);
            ContextCompat.getDrawable(context, icon).setColorFilter(color,
                    PorterDuff.Mode.SRC_ATOP);
            builder.setIcon(icon);
        }

        // --- Title ---
        final String title = getTitle(context);
        if (title != null) {
            builder.setTitle(title);
        }

        // --- Custom View ---
        final View customView = getCustomView(context);
        if (customView != null) {
            builder.setView(customView);
        }

        // -- Positive Button --
        @StringRes int positiveButtonLabel = getPositiveButtonLabel();
        if (positiveButtonLabel != 0) {
            // When auto-dismiss is on, this runs and the dialog then closes by itself.
            builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onPositiveButtonClick(dialog);
                }
            });
        }

        // -- Negative Button --
        @StringRes int negativeButtonLabel = getNegativeButtonLabel();
        if (negativeButtonLabel != 0) {
            // The dialog closes after this callback whatever the callback does.
            builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onNegativeButtonClick(dialog);
                }
            });
        }

        Dialog dialog = builder.create();
        // Replacing the positive button's click listener after show keeps the dialog open on
        // click, and the subclass must then dismiss it itself. This is done in onShow because the
        // buttons are only available once the dialog is shown.
        if (!shouldAutoDismissOnPositiveButtonClick()) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialogInterface) {
                    final Button button =
                            ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onPositiveButtonClick(dialogInterface);
                        }
                    });
                }
            });
        }

        return dialog;
    }

    /**
     * Dismisses the dialog on the UI thread, if it is still attached by then; callable from a
     * background thread, for example once a save has finished.
     */
    protected void dismissOnUiThread() {
        UiHelper.runOnUiThread(() -> {
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        });
    }

    // Return dialog title. Return null if no title should be displayed.
    protected abstract String getTitle(Context context);
    // Return view to embed in the dialog. Return null if no view should be used.
    protected abstract View getCustomView(Context context);
    // Return icon that should be used. Return zero if no icon should be displayed.
    @DrawableRes
    protected abstract int getIcon();

    // Set the label to be used for the positive button.
    // Return zero if no button should be displayed.
    @StringRes
    protected abstract int getPositiveButtonLabel();
    /**
     * Return false to keep the dialog open after the positive click, for example to validate
     * input; the subclass then dismisses it.
     */
    protected abstract boolean shouldAutoDismissOnPositiveButtonClick();
    // Subclasses implement this to get the click events.
    protected abstract void onPositiveButtonClick(DialogInterface dialogInterface);

    // Set the label to be used for the negative button.
    // Return zero if no button should be displayed.
    @StringRes
    protected abstract int getNegativeButtonLabel();
    // Subclasses implement this to get the click events.
    protected abstract void onNegativeButtonClick(DialogInterface dialogInterface);
}
