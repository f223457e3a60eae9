/*
 * Feeds a RecyclerView from two database LiveData streams, categories and recordings, in one of
 * two layouts. At home the rows are a categories header, one row per category, a second header and
 * then the uncategorized recordings; inside a category the rows are an optional ad followed by
 * that category's recordings. Opening a category or pressing back swaps which recordings LiveData
 * is observed, and each observer callback rewrites the backing lists, toggles the empty-state view
 * and notifies the adapter. Saved state holds only the open category's id, which is restored once
 * the first category list has arrived.
 */
package net.renvetix.voicenotes;

import android.content.Context;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.CategoryEntity;
import net.renvetix.voicenotes.database.Recording;
import net.renvetix.voicenotes.database.RecordingDao;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.util.DatabaseHelper;
import net.renvetix.voicenotes.util.SharedPreferenceHelper;
import net.renvetix.voicenotes.view.AudioRecorderHelper;
import net.renvetix.voicenotes.view.CategoryViewHolder;
import net.renvetix.voicenotes.view.RecordingDiffCallback;
import net.renvetix.voicenotes.view.RecordingViewHolder;

/**
 * Also the click target for category rows: each CategoryViewHolder is created with this adapter as
 * its listener, so tapping a category lands in onCategoryOpened.
 */
class RecordingListAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements CategoryViewHolder.CategoryViewClickListener {
    private static final int CATEGORY_VIEW_TYPE = 2;
    private static final int RECORDING_VIEW_TYPE = 1;
    private static final int HEADER_VIEW_TYPE = 3;
    private static final int AD_VIEW_TYPE = 4;
    /**
     * The ad row appears only inside a category holding at least this many recordings; 9
     * recordings show none, 10 show one.
     */
    private static final int MIN_RECORDINGS_TO_SHOW_ADS = 10;

    /**
     * Each flag makes its count get logged once per adapter, on the first delivery from its
     * LiveData, and not on later changes.
     */
    private boolean mAlreadyLoggedNumCategoriesToFirebase;
    private boolean mAlreadyLoggedNumRecordingsToFirebase;

    private final static String TAG = "RecordingListAdapter";
    private final static String BUNDLE_KEY_CATEGORY = "Category";

    /**
     * Both lists are rewritten in place by the observers; getItems hands out mRecordings itself,
     * so callers see later updates.
     */
    private final List<CategoryEntity> mCategories = new ArrayList<>();
    private final List<RecordingModel> mRecordings = new ArrayList<>();

    private final AppCompatActivity mActivity;
    /**
     * Null means the home layout; non-null switches every position calculation to the
     * inside-category layout.
     */
    private CategoryEntity mCurrentCategory;

    /**
     * Opened after the first category list arrives, letting initState wait until
     * setCurrentCategory has categories to search.
     */
    private final ConditionVariable mCategoriesInitComplete = new ConditionVariable();
    /**
     * Held so the previous query's observers can be removed when the view switches between home
     * and a category.
     */
    private LiveData<List<Recording>> mRecordingsLiveData;

    public RecordingListAdapter(final AppCompatActivity activity, final Bundle savedInstanceState) {
        mActivity = activity;

        initCategories(activity);
        LiveData<List<Recording>> recordingsLiveData =
                AppDatabase.getInstance().recordingDao().getUncategorizedRecordings();
        initRecordings(activity, recordingsLiveData);

        // Runs after both observers are registered, so a restored category reopens against live
        // queries.
        initState(savedInstanceState);
    }

    private void initState(final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // Wait in a background thread until the categories are loaded, then apply the saved
        // state on the UI thread.
        BackgroundHelper.getBackgroundHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Blocks this background thread, not the UI thread, until the category
                        // observer has run once; later calls return at once because the variable
                        // stays open.
                        mCategoriesInitComplete.block();

                        mActivity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        loadInstanceState(savedInstanceState);
                                    }
                                });
                    }
                });
    }

    private void initCategories(AppCompatActivity activity) {
        LiveData<List<CategoryEntity>> categoryLiveData =
                AppDatabase.getInstance().categoryDao().getAllAsLiveData();

        categoryLiveData.observe(
                activity,
                new Observer<List<CategoryEntity>>() {
                    @Override
                    public void onChanged(final List<CategoryEntity> newCategoryList) {
                        // Replaced wholesale and followed by a full refresh, since a change in the
                        // category count shifts the second header and every recording row.
                        mCategories.clear();
                        mCategories.addAll(newCategoryList);
                        notifyDataSetChanged();
                        maybeShowEmptyViewInRecyclerView();
                        if (!mAlreadyLoggedNumCategoriesToFirebase) {
                            FirebaseHelper.logNumCategories(mCategories.size());
                            mAlreadyLoggedNumCategoriesToFirebase = true;
                        }
                        mCategoriesInitComplete.open();
                    }
                });
    }

    private void initRecordings(final AppCompatActivity activity,
                                LiveData<List<Recording>> recordingsLiveData) {
        // Stop observing the previous list before observing the new one.
        if (mRecordingsLiveData != null) {
            mRecordingsLiveData.removeObservers(activity);
        }
        mRecordingsLiveData = recordingsLiveData;

        mRecordingsLiveData.observe(
                activity,
                new Observer<List<Recording>>() {
                    @Override
                    public void onChanged(
                            final List<Recording> recordingEntities) {
                        // A copy is taken before clearing because mRecordings is about to be
                        // overwritten and the diff needs the old contents.
                        List<RecordingModel> oldItems = new ArrayList<>(mRecordings);
                        List<RecordingModel> newItems = getRecordingModels(recordingEntities);
                        mRecordings.clear();
                        mRecordings.addAll(newItems);
                        maybeShowEmptyViewInRecyclerView();
                        updateActivityTitleAndOptions();
                        // Diffing only when the counts match keeps the position offset stable; any
                        // size change takes a full refresh instead.
                        if (newItems.size() == oldItems.size()) {
                            // Same number of items: dispatch only the differences.
                            RecordingDiffCallback diffCallback =
                                    new RecordingDiffCallback(oldItems, newItems);
                            DiffUtil.DiffResult result = DiffUtil.calculateDiff(diffCallback);
                            // The diff counts in recordings; the rows before them shift it.
                            final int offset = getItemCount() - getNumRecordings();
                            result.dispatchUpdatesTo(new ListUpdateCallback() {
                                @Override
                                public void onInserted(int position, int count) {
                                    notifyItemRangeInserted(position + offset, count);
                                }

                                @Override
                                public void onRemoved(int position, int count) {
                                    notifyItemRangeRemoved(position + offset, count);
                                }

                                @Override
                                public void onMoved(int fromPosition, int toPosition) {
                                    notifyItemMoved(fromPosition + offset, toPosition + offset);
                                }

                                @Override
                                public void onChanged(int position, int count, Object payload) {
                                    notifyItemRangeChanged(position + offset, count, payload);
                                }
                            });
                        } else {
                            notifyDataSetChanged();
                        }
                        if (!mAlreadyLoggedNumRecordingsToFirebase) {
                            FirebaseHelper.logNumRecordings(mRecordings.size());
                            mAlreadyLoggedNumRecordingsToFirebase = true;
                        }
                    }
                });
    }

    /**
     * Home counts as empty only when there are neither recordings nor categories; inside a
     * category only recordings count. The same view also gets its text switched to match the
     * layout.
     */
    private void maybeShowEmptyViewInRecyclerView() {
        boolean isListEmpty;
        if (mCurrentCategory == null) {
            // Inside homepage
            isListEmpty = mRecordings.isEmpty() && mCategories.isEmpty();
        } else {
            isListEmpty = mRecordings.isEmpty();
        }
        Log.d(TAG, "isEmpty " + isListEmpty
                + " recordingsEmpty: " + mRecordings.isEmpty()
                + " categoryEmpty: " + mCategories.isEmpty());
        View recordingListEmptyView = mActivity.findViewById(R.id.recordingList_empty_state);
        recordingListEmptyView.setVisibility(
                isListEmpty ? View.VISIBLE : View.GONE);
        ((TextView) recordingListEmptyView).setText(
                mCurrentCategory == null ?
                        R.string.recording_list_empty_home_state :
                        R.string.recording_list_empty_state_inside_category);
    }

    /**
     * Matches files to database rows by absolute path and inserts the unmatched ones with no
     * location, no category, no transcriptions and the duration MediaHelper reads from the file.
     */
    public void addAnyMissingRecordings(Context context, File baseDirForRecordings) {
        // Adds a database entry for every recording file that has none.
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File oneFile) {
                return oneFile.isFile() &&
                        (oneFile.getName().endsWith("3gp") || oneFile.getName().endsWith("mp3"));
            }
        };
        RecordingDao dao = AppDatabase.getInstance().recordingDao();
        for (File file : baseDirForRecordings.listFiles(fileFilter)) {
            // The DAO lookup runs synchronously on the calling thread, once per matching file.
            if (dao.getByFileName(file.getAbsolutePath()) == null) {
                Log.d(TAG, "File is missing a database entry: " + file);
                DatabaseHelper.insertRecordingIntoDatabase(
                        context, file,
                        /* recordingLocation */ null,
                        MediaHelper.getDuration(file),
                        /* category */ null,
                        /* transcribedTexts */ Collections.emptyList());
            }
        }
    }

    /**
     * Null input gives an empty list, and entities without a filePath are dropped because
     * RecordingModel builds a File from that path. E.g. 4 entities, one with a null path, give 3
     * models.
     */
    private static List<RecordingModel> getRecordingModels(List<Recording> recordings) {
        if (recordings == null) {
            return Collections.emptyList();
        }
        List<RecordingModel> models = new ArrayList<>(recordings.size());
        for (int i = 0; i < recordings.size(); i++) {
            if (recordings.get(i).filePath != null) {
                models.add(new RecordingModel(recordings.get(i)));
            }
        }

        Log.d(TAG, String.format("Number of recordings is %d", models.size()));

        return models;
    }

    @Override
    public int getItemViewType(final int position) {
        // The ad check comes first because position 0 is the ad whenever one is shown, which only
        // happens inside a category.
        if ((getNumAds() != 0) && (position == 0)) {
            return AD_VIEW_TYPE;
        }
        if (isInsideCategory()) {
            return RECORDING_VIEW_TYPE;
        }
        // At home, with C categories, positions 0 and C + 1 are headers; e.g. C = 3 puts headers
        // at 0 and 4, categories at 1 to 3 and recordings from 5.
        if (position == 0 || position == getNumCategories() + 1) {
            return HEADER_VIEW_TYPE;
        }
        if (position <= getNumCategories()) {
            return CATEGORY_VIEW_TYPE;
        }
        return RECORDING_VIEW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            final ViewGroup parent, final int viewType) {
        Log.v(TAG, "onCreateViewHolder");
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == RECORDING_VIEW_TYPE) {
            View recordingRow = layoutInflater.inflate(
                    R.layout.recording_row, parent, false);
            return new RecordingViewHolder(recordingRow);
        } else if (viewType == CATEGORY_VIEW_TYPE) {
            View categoryView = layoutInflater.inflate(R.layout.category_row, parent, false);
            return new CategoryViewHolder(categoryView, this);
        } else if (viewType == HEADER_VIEW_TYPE) {
            View headerView = layoutInflater.inflate(R.layout.header_row, parent, false);
            return new HeaderViewHolder(headerView);
        } else if (viewType == AD_VIEW_TYPE) {
            View adView = layoutInflater.inflate(R.layout.ad_row, parent, false);
            return new AdViewHolder(mActivity, adView);
        } else {
            throw new RuntimeException("Unexpected view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Log.v(TAG, "onBindViewHolder/" + position);
        int viewType = getItemViewType(position);
        if (viewType == RECORDING_VIEW_TYPE) {
            // Converts the adapter position to a recording index by removing the rows in front:
            // the ad inside a category, or two headers and the categories at home. With 3
            // categories, position 6 becomes 6 - 1 - 3 - 1 = 1.
            position -= getNumAds();
            if (!isInsideCategory()) {
                // HEADER_ITEM
                position--;
                position -= mCategories.size();
                // HEADER_ITEM
                position--;
            }
            ((RecordingViewHolder) holder).setRecording(position, mRecordings.get(position));
        } else if (viewType == CATEGORY_VIEW_TYPE) {
            // HEADER_ITEM
            position--;
            ((CategoryViewHolder) holder).setCategory(position, mCategories.get(position));
        } else if (viewType == HEADER_VIEW_TYPE) {
            Context context = holder.itemView.getContext();
            String headerName = "";
            int headerVisibility = View.GONE;
            int separatorBarVisibility = View.GONE;
            // Position 0 is the categories header; the other header sits between categories and
            // recordings. Each is hidden when its section is empty, and the separator bar shows
            // only when both sections have rows.
            if (position == 0) {
                if (getNumCategories() > 0) {
                    headerVisibility = View.VISIBLE;
                    headerName = context.getString(R.string.categories_header_string);
                }
            } else {
                if ((getNumRecordings() > 0) && (getNumCategories() > 0)) {
                    separatorBarVisibility = View.VISIBLE;
                }
                if (getNumRecordings() > 0) {
                    headerVisibility = View.VISIBLE;
                    headerName = context.getString(R.string.uncategorized_recordings_header_string);
                }
            }
            Log.d(TAG, "Setting title " + headerName + " and visibility " + headerVisibility);
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.setVisibility(headerVisibility);
            headerViewHolder.setTitle(headerName);
            headerViewHolder.getSeparatorBar().setVisibility(separatorBarVisibility);
        } else if (viewType == AD_VIEW_TYPE) {
            ((AdViewHolder) holder).initAd();
        } else {
            throw new RuntimeException("Unexpected view type: " + viewType);
        }
    }

    @Override
    public int getItemCount() {
        // Home with 5 categories and 7 recordings gives 7 + 0 + 2 + 5 = 14 rows, since ads are 0
        // at home. Inside a category with 12 recordings and ads allowed, the count is 12 + 1 = 13.
        int count = getNumRecordings() + getNumAds();
        if (isInsideCategory()) {
            return count;
        }
        count += 2;
        count += getNumCategories();
        return count;
    }

    /**
     * Returns the adapter's own list, not a copy, so it changes when the observer delivers new
     * data.
     */
    public List<RecordingModel> getItems() {
        return mRecordings;
    }

    public int getNumRecordings() {
        return mRecordings.size();
    }

    private int getNumCategories() {
        return mCategories.size();
    }

    private int getNumAds() {
        // Ads are never shown at home; inside a category they also need the recording minimum and
        // ad-free mode turned off.
        if (!isInsideCategory()) {
            return 0;
        }
        if (getNumRecordings() < MIN_RECORDINGS_TO_SHOW_ADS) {
            return 0;
        }
        if (SharedPreferenceHelper.getAdFreeModeEnabled(mActivity)) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onCategoryOpened(CategoryEntity category) {
        // Playback stops before the switch, then the recordings LiveData is replaced by the
        // category's query. The title is updated when that query delivers, while
        // notifyDataSetChanged redraws now because the headers and category rows vanish.
        AudioRecorderHelper.get().stopPlaying();
        mCurrentCategory = category;
        LiveData<List<Recording>> recordingLiveData =
                AppDatabase.getInstance().recordingDao().getByCategoryLiveData(category.uid);
        initRecordings(mActivity, recordingLiveData);
        notifyDataSetChanged();
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Returns true when it consumed the press: the first press stops playback, the next leaves the
     * category, and only at home with nothing playing does it return false so the activity handles
     * back.
     */
    public boolean onBackPressed() {
        if (AudioRecorderHelper.get().isAudioPlaying()) {
            // Stop playing audio and allow playing again.
            AudioRecorderHelper.get().stopPlaying();
            return true;
        }
        if (isInsideCategory()) {
            mCurrentCategory = null;
            LiveData<List<Recording>> recordingLiveData =
                    AppDatabase.getInstance().recordingDao().getUncategorizedRecordings();
            initRecordings(mActivity, recordingLiveData);
            // Called here as well as in the observer so the title resets at once rather than
            // waiting for the uncategorized query to deliver.
            updateActivityTitleAndOptions();
            notifyDataSetChanged();
            mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            return true;
        }
        return false;
    }

    public void onSaveInstanceState(Bundle outState) {
        CategoryEntity currentCategory = getCurrentCategory();
        if (currentCategory != null) {
            // Only the category id is saved; home stores nothing, so a missing key restores to
            // home.
            outState.putInt(BUNDLE_KEY_CATEGORY, currentCategory.uid);
        }
    }

    private void loadInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        if (savedInstanceState.containsKey(BUNDLE_KEY_CATEGORY)) {
            // Read back as a string and parsed, which round-trips the int that onSaveInstanceState
            // stored.
            String currentCategoryIdString = savedInstanceState.get(BUNDLE_KEY_CATEGORY).toString();
            int currentCategoryIdValue = Integer.parseInt(currentCategoryIdString);
            setCurrentCategory(currentCategoryIdValue);
        }
    }

    private void setCurrentCategory(int categoryId) {
        // Searches the loaded categories, which is why initState waits for the first category
        // delivery; an id absent from the list only logs a warning and stays at home.
        for (CategoryEntity category : mCategories) {
            if (category.uid == categoryId) {
                onCategoryOpened(category);
                return;
            }
        }

        Log.w(TAG,
                String.format(
                        Locale.ROOT,
                        "Category(%d) not found in the list of categories(%d)",
                        categoryId, mCategories.size()));
    }

    private void updateActivityTitleAndOptions() {
        if (isInsideCategory()) {
            // E.g. a category named Work with 5 recordings gives "Work (5 recordings)";
            // Locale.ROOT keeps the number formatting independent of the device locale.
            String title = String.format(Locale.ROOT,
                    "%s (%d recordings)", mCurrentCategory.categoryName, mRecordings.size());
            mActivity.setTitle(title);
        } else {
            mActivity.setTitle(R.string.app_name);
        }
        // Rebuilds the options menu so its items can follow the new home or category state.
        mActivity.invalidateOptionsMenu();
    }

    public CategoryEntity getCurrentCategory() {
        return mCurrentCategory;
    }

    public boolean isInsideCategory() {
        return mCurrentCategory != null;
    }
}
