/*
 * Wraps one Session value, so a stored null still counts as present.
 */
package epic.mychart.android.library.utilities;

public class SessionEntry {
	private Object value;
	
	public SessionEntry(Object toSet) {
		setValue(toSet);
	}
	
	public void setValue(Object toSet) {
		value = toSet;
	}
	
	public Object getValue() {
		return value;
	}
}
