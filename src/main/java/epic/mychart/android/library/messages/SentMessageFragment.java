/*
 * Shows a sent message through MessageBodyFragment, with the folder set to SENT and the reply
 * button removed after each display. It is created from a parcelled message, and the host activity
 * must implement MessageActionListener. After a confirmed deletion, the listener is told before
 * this fragment pops itself off the back stack.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import epic.mychart.android.library.customobjects.ServiceResult;

public class SentMessageFragment extends MessageBodyFragment {

    /**
     * Host activity, held from onAttach until onDetach; the delete callback stops when it is null.
     */
    private MessageActionListener listener;

    /**
     * Stores the message in the arguments for the base class to read.
     */
    public static SentMessageFragment newInstance(Message message) {
        SentMessageFragment fragment = new SentMessageFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(".messages.MessageService#KEY_MESSAGE", message);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof MessageActionListener))
            throw new IllegalArgumentException(context.toString() + " must implement " + MessageActionListener.class.getName());
        listener = (MessageActionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folder = MessageHelper.MessageFolder.SENT;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void displayMessage() {
        super.displayMessage();
        // Sent messages offer no reply, so the button is removed after every base display.
        replyButton.setVisibility(View.GONE);
    }

    @Override
    protected void deleteMessage(final Message message) {
        // Deletion targets the SENT folder; on success the host is told about the move before this
        // fragment is popped off the back stack.
        MessageHelper.confirmDeleteMessage(getContext(), message, MessageHelper.MessageFolder.SENT, new MessageHelper.DeleteListener() {
            @Override
            public void onDeleted(String result) {
                if (listener == null)
                    return;
                // Tell the messages activity that this message is being removed so that it can update itself
                listener.onMessageMoved(SentMessageFragment.this.message, MessageHelper.MessageFolder.SENT);
                getFragmentManager().popBackStack();
            }

            @Override
            public void onDeleteError(ServiceResult result) {
                // Nothing is required for error handling.
            }
        });
    }
}
