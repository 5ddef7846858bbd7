/*
 * Makes a span of text open its URL when tapped, using the view's context to start the intent from
 * IntentUtil.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.IntentUtil;

import epic.mychart.android.library.R;

/**
 * Link span that opens the link in a browser.
 *
 */
public class UrlClickableSpan extends ClickableSpan
{
	private final String url;
	
	UrlClickableSpan(String url)
	{
		this.url = url;
	}

	@Override
	public void onClick(View widget)
	{
		Context context = widget.getContext();
		Intent intent = IntentUtil.getUrlIntent(url);
		try
		{
			context.startActivity(intent);
		}
		catch (Exception e)
		{
			// Any failure to start the intent, such as no app able to handle it, shows a short
			// toast instead of crashing.
			Toast.makeText(context, R.string.wp_browserspan_cannotlaunch, Toast.LENGTH_SHORT).show();
		}
	}
}
