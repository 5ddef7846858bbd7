/*
 * A placeholder reading that shows fixed text ("-" by default), has a string value type and
 * reports that it holds no value.
 */
package epic.mychart.android.library.trackmyhealth;

class DummyReading extends FlowsheetReading
{

	private String text;

	public DummyReading()
	{
		this("-");
	}

	public DummyReading(String text)
	{
		this.text = text;
	}

	@Override
	public RowValueType getValueType()
	{
		return RowValueType.STRING;
	}

	@Override
	public String formatValue(boolean longText, int precisionConstraint)
	{
		return text;
	}

	@Override
	public boolean hasValue()
	{
		return false;
	}

	@Override
	public boolean isPlaceholder()
	{
		return true;
	}
}
