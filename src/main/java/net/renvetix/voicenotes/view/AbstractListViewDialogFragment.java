package net.renvetix.voicenotes.view;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.annotation.StringRes;

/**
 * The button hooks are final, so subclasses always get a dialog without buttons and respond only
 * to list item clicks.
 */
public abstract class AbstractListViewDialogFragment
        extends AbstractDialogFragment {
    @Override
    protected final boolean shouldAutoDismissOnPositiveButtonClick() {
        // Disable the capability of a positive button since we use list item click
        // for interaction.
        return false;
    }

    @Override
    @StringRes
    protected final int getPositiveButtonLabel() {
        // Always return zero to hide the positive button.
        return 0;
    }

    /**
     * Cannot run while the label is zero, since no positive button is added; the throw flags any
     * change that adds one.
     */
    @Override
    protected final void onPositiveButtonClick(DialogInterface dialogInterface) {
        // This cannot be triggered.
        throw new RuntimeException("Unexpected click when the positive button is hidden");
    }

    @Override
    @StringRes
    protected final int getNegativeButtonLabel() {
        // Always return zero to hide the negative button.
        return 0;
    }

    @Override
    protected final void onNegativeButtonClick(DialogInterface dialogInterface) {
        // This cannot be triggered.
        throw new RuntimeException("Unexpected click when the negative button is hidden");
    }

    @Override
    protected abstract ListView getCustomView(Context context);
}
