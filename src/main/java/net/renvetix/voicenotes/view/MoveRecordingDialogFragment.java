/*
 * A list dialog that moves one recording into a category the user picks. The ListView is returned
 * empty at first. Categories are loaded on the background handler, and their names are put into an
 * adapter on the UI thread. The loaded entities are kept in a list shared with the click listener,
 * so a tapped position maps back to its category. The change is then made off the UI thread
 * through DatabaseHelper while the dialog closes.
 */
package net.renvetix.voicenotes.view;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import net.renvetix.voicenotes.R;
import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.CategoryEntity;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.util.DatabaseHelper;
import net.renvetix.voicenotes.util.UiHelper;

public class MoveRecordingDialogFragment extends AbstractListViewDialogFragment {
  private static final String KEY_RECORDING_ID  = "recording_id";
  private static final String KEY_RECORDING_NAME  = "recording_name";
  private static final String TAG = "MoveRecordingDialog";

  public static DialogFragment newInstance(int recordingId, String recordingName) {
    Log.d(TAG, "newInstance");
    DialogFragment fragment = new MoveRecordingDialogFragment();
    Bundle arguments = new Bundle();
    arguments.putInt(KEY_RECORDING_ID, recordingId);
    arguments.putString(KEY_RECORDING_NAME, recordingName);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  protected String getTitle(Context context) {
    return context.getString(R.string.move_recording_title);
  }

  @Override
  protected ListView getCustomView(Context context) {
    return getCategoriesListView(
        getArguments().getInt(KEY_RECORDING_ID),
        getArguments().getString(KEY_RECORDING_NAME));
  }

  /**
   * The context is taken from the fragment now, because both posted runnables use it later, after
   * this method has returned.
   */
  private ListView getCategoriesListView(final int recordingId, final String recordingName) {
    final Context context = getContext();
    final ListView listOptions = new ListView(context);

    // This list is filled on the background thread and read by position on click. categoryNames is
    // built from it in the same order, so adapter row N is entity N here.
    final List<CategoryEntity> categories = new ArrayList<>();
    BackgroundHelper.getBackgroundHandler().post(new Runnable() {
      @Override
      public void run() {
        // The list is cleared before filling, so it holds exactly what getAll returned.
        categories.clear();
        categories.addAll(AppDatabase.getInstance().categoryDao().getAll());
        final List<String> categoryNames = new ArrayList<>();
        for (CategoryEntity category: categories) {
          categoryNames.add(category.categoryName);
        }
        // The list view is changed on the UI thread.
        UiHelper.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            listOptions.setAdapter(new ArrayAdapter<String>(
                context, android.R.layout.simple_list_item_1, categoryNames));
          }
        });
      }
    });

    listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The category change is posted so the database work does not run on the UI thread. The
        // dialog is dismissed right away without waiting for it.
        BackgroundHelper.getBackgroundHandler().post(new Runnable() {
          @Override
          public void run() {
            DatabaseHelper.changeCategory(
                context, recordingId, recordingName, categories.get(position));
          }
        });
        getDialog().dismiss();
      }
    });
    return listOptions;
  }

  @Override
  protected int getIcon() {
    return android.R.drawable.ic_input_get;
  }
}
