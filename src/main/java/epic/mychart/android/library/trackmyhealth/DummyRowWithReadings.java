/*
 * A row that carries only a text, fixed at construction.
 */
package epic.mychart.android.library.trackmyhealth;

final class DummyRowWithReadings extends FlowsheetRowWithReadings
{
	private String text;

	DummyRowWithReadings(String text)
	{
		this.text = text;
	}

	String getText()
	{
		return text;
	}

}
