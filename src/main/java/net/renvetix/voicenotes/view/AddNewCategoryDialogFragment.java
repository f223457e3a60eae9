/*
 * Shows a dialog with a text field for naming a new category and stores the name in the app
 * database. Pressing OK calls addNewCategory, which rejects an empty name at once. Otherwise a
 * background thread looks the name up and inserts it only if it is absent, then shows a toast,
 * logs the creation to analytics and closes the dialog on the UI thread if the fragment is still
 * attached. Because auto-dismiss is off, the dialog stays open after an empty or duplicate name so
 * the user can edit it.
 */
package net.renvetix.voicenotes.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import net.renvetix.voicenotes.FirebaseHelper;
import net.renvetix.voicenotes.R;
import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.CategoryDao;
import net.renvetix.voicenotes.database.CategoryEntity;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.util.UiHelper;

public class AddNewCategoryDialogFragment extends AbstractDialogFragment {
    private static final String KEY_TITLE = "title";

    private EditText mEditText;

    public static AddNewCategoryDialogFragment newInstance() {
        AddNewCategoryDialogFragment dialogFragment = new AddNewCategoryDialogFragment();
        Bundle args = new Bundle();
        // The title is passed as a string resource id in the arguments, so it is still available
        // after the fragment is recreated.
        args.putInt(KEY_TITLE, R.string.add_new_category);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    private void addNewCategory(final String categoryName) {
        final Context context = getContext();
        if (categoryName.length() == 0) {
            UiHelper.showToast(context, R.string.category_name_cannot_be_empty_msg);
            return;
        }
        final CategoryDao categoryDao = AppDatabase.getInstance().categoryDao();
        // The lookup and insert run on the background handler. Toasts shown from there are
        // re-posted to the UI thread by UiHelper.
        BackgroundHelper.getBackgroundHandler().post(() -> {
            final CategoryEntity existingCategory = categoryDao.getByName(categoryName);
            if (existingCategory != null) {
                UiHelper.showToast(context, R.string.category_name_already_exists, categoryName);
                return;
            }
            CategoryEntity newCategoryEntity = new CategoryEntity();
            newCategoryEntity.categoryName = categoryName;

            categoryDao.insertAll(newCategoryEntity);
            UiHelper.showToast(context, R.string.category_added_msg,
                    categoryName);
            FirebaseHelper.logCategoryCreated(
                /* categoryName= */ categoryName);

            // requireActivity throws when the fragment is not attached, so dismissal is attempted
            // only while it is added.
            if (isAdded()) {
                requireActivity().runOnUiThread(this::dismissAllowingStateLoss);
            }
        });
    }

    @Override
    protected String getTitle(Context context) {
        return getString(getArguments().getInt(KEY_TITLE));
    }

    @Override
    protected View getCustomView(Context context) {
        // Called by the base class while it builds the dialog, so mEditText is set before any
        // button can be clicked.
        mEditText = UiHelper.getEditText(getContext());
        mEditText.setHint("Category name");
        return mEditText;
    }

    @Override
    protected void onPositiveButtonClick(DialogInterface dialogInterface) {
        addNewCategory(mEditText.getText().toString());
    }

    @Override
    protected void onNegativeButtonClick(DialogInterface dialogInterface) {
        dismissAllowingStateLoss();
    }

    @Override
    protected int getIcon() {
        return android.R.drawable.ic_input_add;
    }

    @Override
    protected int getNegativeButtonLabel() {
        return android.R.string.cancel;
    }

    @Override
    protected int getPositiveButtonLabel() {
        return android.R.string.ok;
    }

    @Override
    protected boolean shouldAutoDismissOnPositiveButtonClick() {
        // False makes the base class install its own OK listener, so the dialog closes only on the
        // success path of addNewCategory or through Cancel.
        return false;
    }
}
