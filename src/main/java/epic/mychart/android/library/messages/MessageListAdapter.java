/*
 * Feeds a RecyclerView with messages from one folder, inbox or sent, taken from a shared
 * MessageListData. A null entry in the message list stands for a footer row, and its look depends
 * on whether more pages can load: a spinner row if so, a plain filler row the height of the bottom
 * button if not. getItemViewType picks the row kind from the list and the flag, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills only message rows.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.GrowableRecyclerView;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * An adapter specific to the message list. The adapter contains a list of messages, both from the inbox and sent folders
 */
public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private Context context;
    /**
     * The adapter reads this object on every call and does not copy it, so changes made to the
     * list or its flag show up once the adapter is notified.
     */
    private final MessageListData messageList;
    private MessageHelper.MessageCellListener actionListener;
    private MessageHelper.MessageFolder folder;

    MessageListAdapter(Context context, MessageListData messageListData, MessageHelper.MessageFolder folder, MessageHelper.MessageCellListener messageActionListener)
    {
        this.context = context;
        messageList = messageListData;
        actionListener = messageActionListener;
        this.folder = folder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater li = LayoutInflater.from(context);
        View v;

        switch (viewType)
        {
            // Type 0 is a real message cell bound through the listener and folder.
            case 0:
            {
                v = li.inflate(R.layout.wp_msg_cell, parent, false);
                return new MessageViewHolder(context, v, actionListener, folder);
            }
            // Type 1 is the footer shown while more messages can load, with its progress bar
            // visible.
            case 1:
            {
                v = li.inflate(R.layout.wp_msg_dummy_message, parent, false);
                v.findViewById(R.id.wp_ProgressBar).setVisibility(View.VISIBLE);
                return new GrowableRecyclerView.FooterViewHolder(v);
            }
            // Type 2, and any unknown type, is the end-of-list footer: no spinner, at least the
            // bottom button's height so the last message is not hidden under the button, and the
            // server's senary color as background.
            case 2:
            default:
            {
                v = li.inflate(R.layout.wp_msg_dummy_message, parent, false);
                v.setMinimumHeight(ViewUtil.getBottomButtonHeight(context));
                v.setBackgroundColor(Session.getServerSenaryColor());
                v.findViewById(R.id.wp_ProgressBar).setVisibility(View.GONE);
                return new GrowableRecyclerView.FooterViewHolder(v);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Footer holders have nothing to bind. Message rows are bound as inbox or sent rows, and
        // for any other folder they are left unbound.
        if (holder instanceof MessageViewHolder)
        {
            if (folder == MessageHelper.MessageFolder.INBOX)
            {
                ((MessageViewHolder) holder).bindInboxMessage(messageList.getMessages().get(position));
            }
            else if (folder == MessageHelper.MessageFolder.SENT)
            {
                ((MessageViewHolder) holder).bindSentMessage(messageList.getMessages().get(position));
            }
        }
    }

    @Override
    public int getItemCount()
    {
        return messageList.getMessages().size();
    }

    @Override
    public int getItemViewType(int position)
    {
        Message message = messageList.getMessages().get(position);
        if (message != null)
        {
            return 0;
        }
        // A null entry becomes a footer: a loading footer when more can load, otherwise an
        // end-of-list footer.
        return messageList.getCanLoadMore() ? 1 : 2;
    }
}
