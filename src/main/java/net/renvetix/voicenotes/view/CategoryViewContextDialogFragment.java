/*
 * Context menu for one category that lists rename, copy-title and delete actions in a list view.
 * The category id and name travel in the fragment arguments. A tap matches the item's label and
 * then opens a rename dialog, copies the name to the clipboard, or opens the delete confirmation.
 * The menu then closes. The actual deleting is done by the alert dialog that this menu opens.
 */
package net.renvetix.voicenotes.view;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import net.renvetix.voicenotes.FirebaseHelper;
import net.renvetix.voicenotes.R;
import net.renvetix.voicenotes.database.CategoryEntity;
import net.renvetix.voicenotes.util.FragmentUtil;
import net.renvetix.voicenotes.util.UiHelper;

public class CategoryViewContextDialogFragment extends AbstractListViewDialogFragment {
    private static final String TAG = "CategoryViewContext";

    private static final String KEY_CATEGORY_NAME = "categoryName";
    private static final String KEY_CATEGORY_ID = "categoryId";

    /**
     * Only the uid and the name are kept, so the dialog depends on its arguments and not on the
     * entity object.
     */
    public static CategoryViewContextDialogFragment newInstance(CategoryEntity categoryEntity) {
        CategoryViewContextDialogFragment fragment = new CategoryViewContextDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_CATEGORY_ID, categoryEntity.uid);
        args.putString(KEY_CATEGORY_NAME, categoryEntity.categoryName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getTitle(@NonNull Context context) {
        // The category name serves as the dialog title.
        return getArguments().getString(KEY_CATEGORY_NAME);
    }

    @Override
    protected int getIcon() {
        return android.R.drawable.ic_dialog_info;
    }

    @NonNull
    protected ListView getCustomView(@NonNull final Context context) {
        final int categoryId = getArguments().getInt(KEY_CATEGORY_ID);
        final String categoryName = getArguments().getString(KEY_CATEGORY_NAME);
        final ListView listView = new ListView(context);

        // The labels come from string resources and also serve as the keys that identify which
        // action was tapped.
        final String renameAction = getString(R.string.rename_action);
        final String copyAction = getString(R.string.copy_category_title);
        final String deleteAction = getString(R.string.delete_action);
        final String[] actions = new String[]{renameAction, copyAction, deleteAction};
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1, actions);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Matching by label depends on the three strings being distinct; if two were
                // equal, the earlier branch would take every tap on either item.
                if (actions[position].equals(renameAction)) {
                    Log.d(TAG, "Show Rename category dialog");
                    showRenameDialog(categoryName, categoryId);
                } else if (actions[position].equals(copyAction)) {
                    Log.d(TAG, "Show copy title dialog");
                    UiHelper.copyText(view.getContext(), "Category", categoryName);
                    FirebaseHelper.logCategoryTitleCopied();
                } else if (actions[position].equals(deleteAction)) {
                    Log.d(TAG, "Show Delete category dialog");
                    showDeleteDialog(context, categoryName, categoryId);
                } else {
                    throw new RuntimeException("Unexpected list item");
                }
                // The menu closes after every action, including the ones that open another dialog.
                getDialog().dismiss();
            }
        });
        return listView;
    }

    /**
     * Fills the category name into the confirmation message, then adds the alert dialog to the
     * activity together with the name and id it needs for the delete.
     */
    private void showDeleteDialog(Context context, String categoryName, int categoryId) {
        AlertDialogFragment alertDialogFragment =
                AlertDialogFragment.newDeleteCategoryInstance(
                        context.getString(R.string.confirm_delete_category_description,
                                categoryName), categoryName, categoryId);
        FragmentUtil.addFragment(getActivity(), alertDialogFragment);
    }

    /**
     * Opens the rename dialog through the activity, passing the current name and the id.
     */
    private void showRenameDialog(String categoryName, int categoryId) {
        DialogFragment dialogFragment = RenameCategoryDialogFragment.newInstance(categoryName,
                categoryId);
        FragmentUtil.addFragment(getActivity(), dialogFragment);
    }
}
