package com.brivitra.patientengagement.todo.shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.ToastUtil;

/**
 * Custom LengthFilter which will notify the user with a Toast message when the max text
 * size is reached.
 */
public class ToastLengthFilter extends InputFilter.LengthFilter {
    private Toast toast;
    private final int maxLength;
    /**
     *
     * @param context context
     * @param max max number of allowed characters
     * @param maxMessage the message that should be displayed when the max is tried to be exceeded.
     */
    @SuppressLint("ShowToast")
    public ToastLengthFilter(Context context, int max, String maxMessage){
        super(max);
        this.maxLength = max;
        // One toast is created up front and reused, so repeated overflow shows the same toast
        // rather than stacking new ones.
        this.toast = ToastUtil.makeText(context,  maxMessage, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
    }



    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int sourceCharCount = end - start;
        int destInsertionLength = dend - dstart;
        // Example: with 10 characters in dest, replacing 2 of them with 5 new ones gives 10 + (5 -
        // 2) = 13.
        final int newLength = dest.length() + (sourceCharCount - destInsertionLength);
        // A zero-length source is a deletion and never triggers the toast. The parent filter
        // truncates whether or not the toast shows.
        if(toast != null && sourceCharCount != 0 && newLength > maxLength) {
            toast.show();
        }
        return super.filter(source, start, end, dest, dstart, dend);
    }
}
