/*
 * Shows a dialog whose text field starts with the category's current name, and renames the
 * category on OK. newInstance stores the id and the old name as arguments, and getCustomView
 * builds the field from that name. onPositiveButtonClick dismisses when the name is unchanged.
 * Otherwise renameCategory rejects an empty name, then, on a background handler, rejects a name
 * already in use before it writes the update and dismisses.
 */
package net.renvetix.voicenotes.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import net.renvetix.voicenotes.FirebaseHelper;
import net.renvetix.voicenotes.R;
import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.CategoryDao;
import net.renvetix.voicenotes.database.CategoryEntity;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.util.UiHelper;

/**
 * Dialog to rename a category
 */
public class RenameCategoryDialogFragment extends AbstractDialogFragment {
  private static final String TAG = "RenameCategoryDialog";
  private static final String KEY_CATEGORY_ID = "categoryId";
  private static final String KEY_CATEGORY_NAME = "categoryName";

  /**
   * Created in getCustomView and read in onPositiveButtonClick, so the view must have been built
   * before OK is pressed.
   */
  private EditText mEditText;

  public static DialogFragment newInstance(String categoryName, int categoryId) {
    DialogFragment fragment = new RenameCategoryDialogFragment();
    Bundle args = new Bundle();
    args.putInt(KEY_CATEGORY_ID, categoryId);
    args.putString(KEY_CATEGORY_NAME, categoryName);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected String getTitle(Context context) {
    return context.getString(R.string.rename_category);
  }

  @Override
  protected View getCustomView(Context context) {
    final String categoryName = getArguments().getString(KEY_CATEGORY_NAME);
    mEditText = UiHelper.getEditText(context);
    mEditText.setText(categoryName);
    return mEditText;
  }

  @Override
  protected int getIcon() {
    return android.R.drawable.ic_input_get;
  }

  /**
   * Returning false leaves dismissal to this class: it dismisses on an unchanged name or after a
   * successful update, while the empty-name and duplicate-name paths return without dismissing.
   */
  @Override
  protected boolean shouldAutoDismissOnPositiveButtonClick() {
    return false;
  }

  @Override
  protected int getPositiveButtonLabel() {
    return android.R.string.ok;
  }

  @Override
  protected int getNegativeButtonLabel() {
    return android.R.string.cancel;
  }

  @Override
  protected void onPositiveButtonClick(DialogInterface dialog) {
    int categoryId = getArguments().getInt(KEY_CATEGORY_ID);
    String categoryName = getArguments().getString(KEY_CATEGORY_NAME);
    // A null editor text is treated as an empty name, which renameCategory rejects.
    String newName = "";
    if (mEditText.getText() != null) {
      newName = mEditText.getText().toString();
    }
    // The comparison is exact, so a change in case alone counts as a rename.
    if (categoryName.equals(newName)) {
      Log.d(TAG, "Nothing to rename");
      dismissAllowingStateLoss();
      return;
    }

    renameCategory(categoryId, newName);
  }

  @Override
  protected void onNegativeButtonClick(DialogInterface dialog) {
    dismissAllowingStateLoss();
  }

  private void renameCategory(final int categoryId, final String categoryName) {
    final Context context = getContext();
    // Only the empty string is rejected; a name made only of spaces has a nonzero length and
    // passes.
    if (categoryName.length() == 0) {
      UiHelper.showToast(context, R.string.category_name_cannot_be_empty_msg);
      return;
    }

    final CategoryDao categoryDao = AppDatabase.getInstance().categoryDao();
    BackgroundHelper.getBackgroundHandler().post(
        new Runnable() {
          @Override
          public void run() {
            if (categoryDao.getByName(categoryName) != null) {
              UiHelper.showToast(
                  context, R.string.category_name_already_exists, categoryName);
              return;
            }

            // A new entity with only uid and categoryName set is passed to update, keyed by the id
            // from the arguments.
            CategoryEntity category = new CategoryEntity();
            category.uid = categoryId;
            category.categoryName = categoryName;
            categoryDao.update(category);
            UiHelper.showToast(context, R.string.updated_category_name, categoryName);

            dismissOnUiThread();
            FirebaseHelper.logCategoryRenamed();
          }
        });
  }
}
