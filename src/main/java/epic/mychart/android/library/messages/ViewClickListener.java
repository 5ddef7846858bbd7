package epic.mychart.android.library.messages;

import android.app.Activity;
import android.view.View;

import epic.mychart.android.library.customviews.ChoicePicker;

/**
 * Listens for when a view is clicked and shows the given picker.
 *
 */
public class ViewClickListener implements View.OnClickListener
{
	/**
	 * Each click shows the same picker, anchored to the view that was clicked.
	 */
	private ChoicePicker picker;
	private Activity activity;
	public ViewClickListener(Activity activity, ChoicePicker picker)
	{
		this.picker = picker;
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		picker.show(activity, v);
	}

}
