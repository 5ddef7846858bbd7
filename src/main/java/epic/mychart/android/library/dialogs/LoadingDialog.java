/*
 * A builder for a progress dialog that shows its message in a custom layout instead of the
 * standard message area. Each message setter, including the setMessage overrides, only stores
 * text, and create() inflates the layout, writes the text into its TextView and sets the progress
 * bar's mode. Setters must therefore be called before create().
 */
package epic.mychart.android.library.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;

/**
 * A generic loading dialog with a progress bar and message text.
 */
public class LoadingDialog extends AlertDialog.Builder
{
    /**
     * Text for the layout's message view; null leaves that view empty.
     */
    private CharSequence message;

    // The message is shown in the custom view rather than as the dialog's own message
    @Override
    public AlertDialog.Builder setMessage(int messageResId)
    {
        return setMessageResource(messageResId);
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message)
    {
        return setLoadingMessage(message);
    }

    public LoadingDialog(Context context)
    {
        // Applies a library dialog style at construction.
        super(context, R.style.WP_Compat_Dialog_Light_NoMinWidth);
    }

    public LoadingDialog setLoadingMessage(CharSequence message)
    {
        this.message = message;

        return this;
    }

    public LoadingDialog setMessageResource(int messageResId)
    {
        // The id is resolved right away, so it must be a valid string resource.
        this.message = getContext().getString(messageResId);

        return this;
    }

    /**
     * Defaults to true, giving a spinning bar with no progress value.
     */
    private boolean indeterminate = true;

    public LoadingDialog setIndeterminate(boolean indeterminate)
    {
        this.indeterminate = indeterminate;

        return this;
    }

    @SuppressLint("InflateParams")
    @Override
    public AlertDialog create()
    {
        AlertDialog output = super.create();

        // Collect our custom view/child views
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The throwaway FrameLayout parent lets the layout params resolve, and attachToRoot false
        // keeps the view out of it.
        final View view = inflater.inflate(R.layout.wp_loading_dialog, new FrameLayout(getContext()), false);
        output.setView(view);

        final TextView messageView = (TextView) view.findViewById(R.id.wp_loading_message);
        messageView.setText(message);

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.Loading_Progress);
        progressBar.setIndeterminate(this.indeterminate);

        return output;
    }
}
