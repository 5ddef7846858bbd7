/*
 * Caps the length of edited text by trimming or rejecting inserted characters; a maxLength of zero
 * or less turns the cap off.
 */
package epic.mychart.android.library.messages;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * An InputFilter based on a maximum length.
 *
 */
public class MaxLengthInputFilter implements InputFilter
{
    private int maxLength;

    public MaxLengthInputFilter(int maxLength)
    {
        super();
        this.maxLength = maxLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        if (maxLength > 0)
        {
            // Room left after the replaced range is removed: with maxLength 10, dest length 8 and
            // 2 characters replaced, keep is 4, so pasting 6 characters keeps the first 4;
            // returning null accepts the input unchanged.
            int keep = maxLength - (dest.length() - (dend - dstart));
            if (keep <= 0)
            {
                return "";
            }
            if (keep < end - start)
            {
                return source.subSequence(start, start + keep);
            }
        }
        return null;
    }

}
