/*
 * Collects small UI utilities: toasts that can be requested from any thread, posting work to the
 * main looper, a text input field, deriving a short note name from transcribed text, tinting menu
 * icons, and copying text to the clipboard with a confirming toast. One static Handler bound to
 * the main looper and one shared Toast are kept across calls.
 */
package net.renvetix.voicenotes.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Arrays;

import net.renvetix.voicenotes.R;

public class UiHelper {
    private static final String TAG = "UiHelper";
    // Stop adding words to a generated name once this many letters are reached.
    private static final int MAX_CHARACTERS_IN_NAME_LIMIT = 20;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread.
     */
    private static final Handler mForegroundHandler = new Handler(Looper.getMainLooper());

    // A single toast is reused so that a new message replaces the one being displayed.
    private static Toast sToast = null;

    public static void showToast(Context context, @StringRes int stringId, Object... args) {
        // Formats the string resource with args before showing it. A null context throws here,
        // before the null check in the private overload is reached.
        showToast(context, context.getString(stringId, args));
    }

    private static void showToast(Context context, String message) {
        if (context == null) {
            Log.e(TAG, "showToast/Context is null, cannot display toast: " + message);
            return;
        }
        // Off the main thread the call re-posts itself, so the toast is always created and shown
        // on the UI thread.
        if (BackgroundHelper.isMainThread()) {
            Log.d(TAG, "showToast/" + message);
            if (sToast == null) {
                // Built from the application context so that the shared toast does not hold on to
                // an activity.
                sToast = Toast.makeText(context.getApplicationContext(),
                        "", Toast.LENGTH_LONG);
            }
            sToast.setText(message);
            sToast.show();
        } else {
            mForegroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    showToast(context, message);
                }
            });
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        // Always posts, even when called from the main thread, so the runnable runs later rather
        // than inline.
        mForegroundHandler.post(runnable);
    }

    public static EditText getEditText(Context context) {
        final EditText editText = new EditText(context);

        // setMinHeight takes pixels, not dp.
        editText.setMinHeight(48);

        editText.setInputType(EditorInfo.TYPE_CLASS_TEXT |
                EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        return editText;
    }

    @NonNull
    public static String getNameFromTranscribedText(String text) {
        String [] splitText = text.split(" ");
        int wordIndex;
        int letterCount = 0;
        // The limit is checked before each word, so the word that crosses it is kept, and spaces
        // are not counted. For example, "buy milk and eggs tomorrow morning" has running counts 3,
        // 7, 10, 14, 22, so five words are kept and the name is "Buy milk and eggs tomorrow".
        // Empty text gives an empty name.
        for (wordIndex = 0; wordIndex < splitText.length && letterCount <
                MAX_CHARACTERS_IN_NAME_LIMIT; wordIndex++) {
            letterCount += splitText[wordIndex].length();
        }
        String result = TextUtils.join(" ",
                Arrays.copyOfRange(splitText, 0, wordIndex));
        if (result.length() > 0) {
            result = Character.toUpperCase(result.charAt(0)) + result.substring(1);
        }
        return result;
    }

    public static void tintMenuIcon(Context context, MenuItem item, @ColorRes int color) {
        Drawable normalDrawable = item.getIcon();
        // Wrapping lets DrawableCompat tint the icon, and the wrapped drawable replaces the item's
        // original icon.
        Drawable wrapDrawable = DrawableCompat.wrap(normalDrawable);
        DrawableCompat.setTint(wrapDrawable, context.getResources().getColor(color));

        item.setIcon(wrapDrawable);
    }

    public static void copyText(Context context, String label, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(
                Context.CLIPBOARD_SERVICE);
        final ClipData clip = ClipData.newPlainText(label, text);
        clipboardManager.setPrimaryClip(clip);
        // The confirming toast includes the copied text itself.
        showToast(context, context.getString(R.string.copied_toast, text));
    }
}
