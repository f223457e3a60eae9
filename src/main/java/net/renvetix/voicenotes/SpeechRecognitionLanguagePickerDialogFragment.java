/*
 * Builds a dialog that lists the speech-recognition languages, shows the recently used ones first,
 * and stores the chosen language as the preferred one. newInstance packs parallel lists of codes
 * and display strings into the fragment arguments, along with the recent codes. It also works out
 * display strings for those recent codes up front. getTitle and getCustomView read these arguments
 * back. getCustomView joins the recent rows, a disabled blank separator and the full list into a
 * display list and a code list that stay index-aligned, so a clicked position maps directly to its
 * code.
 */
package net.renvetix.voicenotes;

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
import java.util.Locale;

import net.renvetix.voicenotes.util.SharedPreferenceHelper;
import net.renvetix.voicenotes.util.UiHelper;
import net.renvetix.voicenotes.view.AbstractListViewDialogFragment;

public class SpeechRecognitionLanguagePickerDialogFragment
        extends AbstractListViewDialogFragment {
  private static final String TAG = "SRLPDFragment";
  private static final String KEY_SUPPORTED_LANGUAGES_CODE =
      "languageCodes";
  private static final String KEY_SUPPORTED_LANGUAGES_DISPLAY_STRING =
      "displayStrings";
  private static final String KEY_RECENTLY_USED_LANGUAGE_CODES =
      "recentlyUsedLanguageCodes";
  private static final String KEY_RECENTLY_USED_LANGUAGE_DISPLAY_STRINGS =
      "recentlyUsedLanguageDisplayStrings";

  /**
   * languageCodes and displayStrings must be parallel, with the display string at index i naming
   * the code at index i. The lookup in getRecentlyUsedLanguageDisplayStrings and the click mapping
   * both rely on this. The first recent code is later labelled as the current language.
   */
  public static DialogFragment newInstance(ArrayList<String> languageCodes,
                                           ArrayList<String> displayStrings,
                                           final ArrayList<String> recentlyUsedLanguageCodes) {
    DialogFragment dialog = new SpeechRecognitionLanguagePickerDialogFragment();

    Bundle args = new Bundle();
    args.putStringArrayList(KEY_SUPPORTED_LANGUAGES_CODE, languageCodes);
    args.putStringArrayList(KEY_SUPPORTED_LANGUAGES_DISPLAY_STRING, displayStrings);
    args.putStringArrayList(KEY_RECENTLY_USED_LANGUAGE_CODES, recentlyUsedLanguageCodes);
    args.putStringArrayList(KEY_RECENTLY_USED_LANGUAGE_DISPLAY_STRINGS,
        getRecentlyUsedLanguageDisplayStrings(languageCodes,
            displayStrings, recentlyUsedLanguageCodes));
    dialog.setArguments(args);
    return dialog;
  }

  /**
   * Finds each target code's index in the source codes with indexOf, so a duplicated code matches
   * its first entry, and takes the display string at that index. A code that is not found falls
   * back to the code itself. For example, codes [en-US, de-DE], displays [English, German] and
   * targets [de-DE, xx] give [German, xx]. The result always has the same length and order as the
   * targets.
   */
  private static ArrayList<String> getRecentlyUsedLanguageDisplayStrings(
      final ArrayList<String> sourceOfLanguagesCodes,
      final ArrayList<String> supportedLanguagesDisplayStrings,
      final ArrayList<String> targetLanguageCodes) {
    ArrayList<String> recentlyUsedDisplayStrings = new ArrayList<>();
    for (int i = 0; i < targetLanguageCodes.size(); ++i) {
      final String languageCode = targetLanguageCodes.get(i);
      final int matchingIndex = sourceOfLanguagesCodes.indexOf(languageCode);
      final String displayString =
          matchingIndex == -1 ? languageCode :
              supportedLanguagesDisplayStrings.get(matchingIndex);
      recentlyUsedDisplayStrings.add(displayString);
    }
    return recentlyUsedDisplayStrings;
  }

  @Override
  protected String getTitle(Context context) {
    List<String> languageDisplayStrings
        = getArguments().getStringArrayList(KEY_SUPPORTED_LANGUAGES_DISPLAY_STRING);
    String title =
        context.getString(R.string.action_pick_speech_recognition_language);
    // The count comes from the supported display strings only. Locale.ROOT keeps the number format
    // independent of the device locale, so 42 entries yields "<title> (42 languages)".
    return String.format(Locale.ROOT, "%s (%d languages)",
        title, languageDisplayStrings.size());
  }

  @Override
  protected int getIcon() {
    return 0;
  }

  @Override
  protected ListView getCustomView(Context context) {
    final List<String> languageDisplayStrings
        = getArguments().getStringArrayList(KEY_SUPPORTED_LANGUAGES_DISPLAY_STRING);
    final ArrayList<String> languageCodes
        = getArguments().getStringArrayList(KEY_SUPPORTED_LANGUAGES_CODE);
    final ArrayList<String> recentlyUsedLanguageCodes =
        getArguments().getStringArrayList(KEY_RECENTLY_USED_LANGUAGE_CODES);
    // A copy, so the prefixes set below stay out of the arguments.
    List<String> recentlyUsedLanguageDisplayStrings = new ArrayList<>(
        getArguments().getStringArrayList(KEY_RECENTLY_USED_LANGUAGE_DISPLAY_STRINGS));
    Log.d(TAG, "getCustomView/recently used languages: " +
        recentlyUsedLanguageDisplayStrings);
    final ListView listView = new ListView(context);
    // With no supported languages the list is returned with no adapter or click listener, so
    // recent languages are not shown either.
    if (languageDisplayStrings.isEmpty()) {
      Log.d(TAG, "languageDisplayStrings are empty");
      return listView;
    }
    // Index 0 gets the current-language label and every later index gets the recent-language
    // label. Each label is a format resource that takes the display string as its argument.
    for (int i = 0; i < recentlyUsedLanguageDisplayStrings.size(); ++i) {
      String languageDisplayString = recentlyUsedLanguageDisplayStrings.get(i);
      if (i == 0) {
        languageDisplayString = context.getString(
            R.string.currently_used_language_for_transcription, languageDisplayString);
      } else {
        languageDisplayString = context.getString(
            R.string.recently_used_language_for_transcription, languageDisplayString);
      }
      recentlyUsedLanguageDisplayStrings.set(i, languageDisplayString);
    }
    Log.d(TAG, "getCustomView/recently used languages: " +
        recentlyUsedLanguageDisplayStrings);
    // Prepend recentlyUsedLanguageCodes and an empty separator to languageCodes so that
    // the codes remain in sync with the values being displayed.
    final List<String> totalLanguageCodes = new ArrayList<>(recentlyUsedLanguageCodes);
    // The separator goes in only when there are recent codes. This mirrors the check on the
    // display list below, because the recent display strings were derived one-for-one from the
    // recent codes. That keeps both lists the same length.
    if (!recentlyUsedLanguageCodes.isEmpty()) {
      totalLanguageCodes.add("");
    }
    totalLanguageCodes.addAll(languageCodes);

    final List<String> totalLanguageDisplayStrings =
        new ArrayList<>(recentlyUsedLanguageDisplayStrings);

    if (!totalLanguageDisplayStrings.isEmpty()) {
      totalLanguageDisplayStrings.add("");
    }
    // -1 to mark the blank empty line that separates the recent and not so recent languages.
    final int recentlyUsedLanguageSeparator = totalLanguageDisplayStrings.size() - 1;
    totalLanguageDisplayStrings.addAll(languageDisplayStrings);

    ArrayAdapter<String> adapter =
        new ArrayAdapter<String>(context,
            android.R.layout.simple_list_item_activated_1,
            totalLanguageDisplayStrings) {
          // Disabling the separator position keeps it from being clicked or shown as activated.
          @Override
          public boolean isEnabled(int position) {
            return position != recentlyUsedLanguageSeparator;
          }
        };

    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String displayString = totalLanguageDisplayStrings.get(position);
        String languageCode = totalLanguageCodes.get(position);
        // An empty code marks the separator row. This check still guards the click if it reaches
        // that row despite isEnabled.
        if (languageCode.length() == 0) {
          // Ignore empty row
          return;
        }
        Log.d(TAG, view.getContext().getString(R.string.set_preferred_language_msg,
            displayString, languageCode));

        // dismissAllowingStateLoss dismisses without throwing even if the fragment's state has
        // already been saved.
        dismissAllowingStateLoss();

        SharedPreferenceHelper.setPreferredLanguageCode(view.getContext(), languageCode);
        UiHelper.showToast(view.getContext(), R.string.set_preferred_language_msg,
            displayString, languageCode);
      }
    });
    return listView;
  }
}
