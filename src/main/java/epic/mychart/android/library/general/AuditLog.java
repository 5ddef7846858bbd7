/*
 * Buffers audit entries and posts them as one AuditLog XML document to the logAudit service,
 * without a loading indicator. addEntry flushes straight away, so each entry is normally sent as
 * it arrives. drainEntries instead hands pending entries to the caller unposted.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @exclude
 */
public class AuditLog
{
	private final ArrayList<AuditEntry> entries = new ArrayList<AuditEntry>();

	public void addEntry(AuditEntry entry)
	{
		entries.add(entry);
		flush();
	}

	/**
	 * Posts all entries in the AuditLog to the server and clears them.
	 */
	public void flush()
	{
		if (size() > 0)
		{
			// The XML must be built before the clear below, because buildLogXml reads the list.
			final String xml = buildLogXml();

			ServiceTask serviceTask = new ServiceTask(null);
			serviceTask.setShowLoading(false);
			serviceTask.post("logAudit", xml);

			entries.clear();
		}
	}

	/**
	 * Returns a separate list, so clearing the field afterwards leaves the caller's entries
	 * intact.
	 */
	public List<AuditEntry> drainEntries() {
		ArrayList<AuditEntry> copiedEntries = new ArrayList<>(entries);
		entries.clear();
		return copiedEntries;
	}

	private String buildLogXml()
	{
		StringBuilder sb = new StringBuilder(XmlUtils.openTagWithNamespace("AuditLog", ServiceTask.ServiceVersion.MyChart_2010_Service));
		sb.append(XmlUtils.formatOpenTag("Logs"));

		for (AuditEntry item : entries)
		{
			sb.append(item.toXml());
		}
			
		sb.append(XmlUtils.formatCloseTag("Logs"));
		// The batch timestamp is taken at build time and sits after Logs, independent of each
		// entry's own creation time.
		sb.append( XmlUtils.formatElement("TimeStamp", epic.mychart.android.library.utilities.DateUtil.formatStyled(null, new Date(), DateUtil.DateStyle.SERVER)));
		sb.append(XmlUtils.formatCloseTag("AuditLog"));
		
		return sb.toString();
	}

	/**
	 * Retrieves the current number of entries in the AuditLog
	 * @return The number of entries in the AuditLog
	 */
	public int size()
	{
		return entries.size();
	}
}
