package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.IParcelable;

/**
 * A person on a message: its sender or recipient ({@link MessageRecipient}) or one of its viewers
 * ({@link MessageViewer}). Lists of them travel to the compose screen in an intent.
 */
public interface MessagePersonData extends IParcelable
{
}
