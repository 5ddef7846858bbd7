package epic.mychart.android.library.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Creating a filter with a LengthFilter but having it display a Toast message to the users
 *
 */
public class ToastLengthFilter extends InputFilter.LengthFilter {
    private final int maxLength;
    private Toast lengthToast;

    @SuppressLint("ShowToast")
    public ToastLengthFilter(Context context, int max, String toastText) {
        super(max);

        maxLength = max;

        lengthToast = Toast.makeText(context, toastText, Toast.LENGTH_SHORT);
        lengthToast.setGravity(Gravity.CENTER, 0, 0);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Create a filter for the character limit
        final int newLength = dest.length() + (end - start - (dend - dstart));
        // Check to see if it passed the max and text has been added
        if (lengthToast != null && (end - start) != 0 && newLength > maxLength) {
            lengthToast.show();
        }

        // The parent LengthFilter still does the truncation; the toast is only a side effect.
        return super.filter(source, start, end, dest, dstart, dend);
    }
}
