/*
 * Recycler row for one category. It shows the 1-based position, the name, and a recording count
 * that is loaded from the database off the UI thread. A tap passes the bound category to the
 * listener given at construction, and a long press opens the category's context menu. The bound
 * entity sits in a field that setCategory replaces on each rebind, and both click handlers read
 * that field at click time.
 */
package net.renvetix.voicenotes.view;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import net.renvetix.voicenotes.R;
import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.CategoryEntity;
import net.renvetix.voicenotes.database.Recording;
import net.renvetix.voicenotes.database.RecordingDao;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.util.FragmentUtil;

public class CategoryViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "CategoryViewHolder";

    private final TextView mCategoryListNumber;
    private final TextView mCategoryNameView;
    private final TextView mCategoryRecordingCountView;

    /**
     * Null until the first setCategory call; the tap handler ignores taps while it is still null.
     */
    private CategoryEntity mCategoryEntity;

    public CategoryViewHolder(View itemView, final CategoryViewClickListener listener) {
        super(itemView);

        mCategoryListNumber = itemView.findViewById(R.id.category_list_number);
        mCategoryNameView = itemView.findViewById(R.id.category_name);
        mCategoryRecordingCountView = itemView.findViewById(R.id.category_recordings_count);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCategoryEntity != null) {
                    listener.onCategoryOpened(mCategoryEntity);
                } else {
                    Log.d(TAG, "Click ignored since category is not set");
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The row's context is cast to FragmentActivity, so the list must be hosted in
                // one.
                showOptions((FragmentActivity) v.getContext(), mCategoryEntity);
                return true;
            }
        });
    }

    /**
     * Sets the number and name at once, e.g. position 4 shows "5. ". The count arrives later from
     * the background query, and until then the count view keeps whatever text it had before.
     */
    public void setCategory(int position, final CategoryEntity categoryEntity) {
        mCategoryEntity = categoryEntity;
        // +1 for humans instead of 0-indexing.
        mCategoryListNumber.setText(String.format(Locale.ROOT, "%d. ", position + 1));
        mCategoryNameView.setText(categoryEntity.categoryName);

        // Count the recordings of this category off the UI thread.
        BackgroundHelper.getBackgroundHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        RecordingDao recordingDao = AppDatabase.getInstance().recordingDao();
                        // Counts by loading every recording in the category and taking the size of
                        // the list; a null list counts as 0.
                        List<Recording> recordings = recordingDao.getByCategory(categoryEntity.uid);

                        int count = recordings != null ? recordings.size() : 0;
                        Log.d(TAG, "Number of recording for category " + categoryEntity.uid +
                                ": " + count);
                        // Posts back through the row view so the count text is set on the UI
                        // thread, where view changes have to happen.
                        itemView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Locale.ROOT keeps plain ASCII digits whatever the device locale.
                                String countString = String.format(Locale.ROOT, "%d", count);
                                mCategoryRecordingCountView.setText(countString);
                            }
                        });
                    }
                });
    }

    private void showOptions(FragmentActivity parentActivity, CategoryEntity category) {
        DialogFragment choose = CategoryViewContextDialogFragment.newInstance(category);
        FragmentUtil.addFragment(parentActivity, choose);
    }

    /**
     * Implemented by the row's owner; called on a tap with the category bound at that moment.
     */
    public interface CategoryViewClickListener {
        void onCategoryOpened(CategoryEntity category);
    }
}
