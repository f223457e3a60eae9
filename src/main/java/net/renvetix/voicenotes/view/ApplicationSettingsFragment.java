/*
 * Dialog shown when permissions are missing. It explains the problem and offers to open the
 * system's details screen for this app, where the permissions can be granted. The positive button
 * fires the settings intent, and if no screen can handle it a toast appears instead.
 */
package net.renvetix.voicenotes.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import net.renvetix.voicenotes.R;
import net.renvetix.voicenotes.util.UiHelper;

public class ApplicationSettingsFragment extends AbstractDialogFragment {
    /**
     * The context is not used; each call returns a new fragment with no arguments.
     */
    public static ApplicationSettingsFragment getInstance(@NonNull Context context) {
        return new ApplicationSettingsFragment();
    }

    @Override
    protected String getTitle(@NonNull Context context) {
        return context.getString(R.string.missing_permissions_title);
    }

    @Override
    protected int getIcon() {
        return 0;
    }

    @Override
    protected View getCustomView(@NonNull Context context) {
        TextView textView = new TextView(context);
        textView.setText(
                context.getString(R.string.missing_permissions_dialog_text,
                        context.getString(R.string.app_name)));
        // Adds 40 pixels of padding on the left and right and none at the top or bottom.
        textView.setPadding(40, 0, 40, 0);
        return textView;
    }

    @Override
    protected int getPositiveButtonLabel() {
        return R.string.application_settings_button_label;
    }

    @Override
    protected int getNegativeButtonLabel() {
        return android.R.string.cancel;
    }

    @Override
    protected boolean shouldAutoDismissOnPositiveButtonClick() {
        return true;
    }

    @Override
    protected void onPositiveButtonClick(DialogInterface dialog) {
        // The application-details action needs a data URI with the scheme package and this app's
        // package name to open this app's own page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Specify the package name
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        // The toast replaces the crash that an unhandled ActivityNotFoundException would cause
        // when no activity answers the intent.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            UiHelper.showToast(getContext(), R.string.failed_to_open_application_settings_msg);
        }
    }

    @Override
    protected void onNegativeButtonClick(DialogInterface dialog) {
        dismiss();
    }
}
