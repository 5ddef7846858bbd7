/*
 * Offers a menu of up to five attachment sources (take or pick a photo, take or pick a video, pick
 * a file) and hands the chosen one to the hosting activity. newInstance stores four flags in the
 * arguments. onCreateDialog reads them, builds the visible labels and, in the same order, records
 * each label's AttachmentType in a shared array. A tap looks up the type at the tapped index and
 * calls PermissionHelper with the needed permissions and the callback the host returns for that
 * choice. The host must implement AttachmentListener and be a MyChartActivity, because onAttach
 * and the click handler cast to these types.
 */
package epic.mychart.android.library.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.utilities.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

public class AttachmentDialogFragment extends DialogFragment
{
    private AttachmentListener listener;
    /**
     * Maps a menu position to its attachment type. The five slots fit the five possible options,
     * and any slot past the last shown option stays None.
     */
    private final AttachmentType[] attachmentTypes = new AttachmentType[]
    {
        AttachmentType.None,
        AttachmentType.None,
        AttachmentType.None,
        AttachmentType.None,
        AttachmentType.None,
    };

    //region Fragment Overrides

    public static AttachmentDialogFragment newInstance(boolean showCamera, boolean showImageOption, boolean showVideoOption, boolean showFileOption)
    {
        AttachmentDialogFragment wpAttachmentDialogFragment = new AttachmentDialogFragment();

        Bundle args = new Bundle();
        // Camera capture is offered only together with an allowed image or video option, so
        // showCamera alone adds no menu item.
        args.putBoolean("canCapture", showCamera);
        args.putBoolean("allowImage", showImageOption);
        args.putBoolean("allowVideo", showVideoOption);
        args.putBoolean("allowFile", showFileOption);
        wpAttachmentDialogFragment.setArguments(args);

        return wpAttachmentDialogFragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Fails at once when the host cannot receive the choice, since every menu item and
        // onCancel call into the listener.
        if (context instanceof AttachmentListener)
            listener = (AttachmentListener) context;
        else
            throw new ClassCastException(context.toString() + " must implement " + AttachmentListener.class.getName());

    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        if (listener != null)
            listener = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A flag missing from the arguments reads as false, so an instance not built by
        // newInstance shows an empty menu.
        boolean canCapture = getArguments().getBoolean("canCapture", false);
        boolean allowImage = getArguments().getBoolean("allowImage", false);
        boolean allowVideo = getArguments().getBoolean("allowVideo", false);
        boolean allowFile = getArguments().getBoolean("allowFile", false);

        int optionCount = 0;
        List<CharSequence> possibleItemsList = new ArrayList<>();

        // Each branch appends a label and writes its type at the same index. For example, with all
        // four flags true the order is take photo, choose photo, take video, choose video, choose
        // document, at indexes 0 to 4.
        if (canCapture && allowImage)
        {
            possibleItemsList.add(getString(R.string.wp_attach_addmenuphoto));
            attachmentTypes[optionCount] = AttachmentType.ImageTake;
            optionCount ++;
        }
        if (allowImage)
        {
            possibleItemsList.add(getString(R.string.wp_attach_addmenuchoosephoto));
            attachmentTypes[optionCount] = AttachmentType.ImagePick;
            optionCount ++;
        }
        if (canCapture && allowVideo)
        {
            possibleItemsList.add(getString(R.string.wp_attach_addmenuvideo));
            attachmentTypes[optionCount] = AttachmentType.VideoTake;
            optionCount ++;
        }
        if (allowVideo)
        {
            possibleItemsList.add(getString(R.string.wp_attach_addmenuchoosevideo));
            attachmentTypes[optionCount] = AttachmentType.VideoPick;
            optionCount ++;
        }
        if (allowFile)
        {
            possibleItemsList.add(getString(R.string.wp_attach_addmenuchooserdocument));
            // The file option is always the last one added, so optionCount is not advanced after
            // it.
            attachmentTypes[optionCount] = AttachmentType.FilePick;
        }


        CharSequence[] possibleItems = possibleItemsList.toArray(new CharSequence[possibleItemsList.size()]);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.wp_attach_addmenutitle);
        builder.setItems(possibleItems, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The tapped item's index selects the type recorded for that label above.
                switch (attachmentTypes[which])
                {
                    case ImageTake:
                        // Passes the permissions, the SHOW_IF_NEVER_ASK_AGAIN mode, an error title
                        // and message, and the host's callback for this choice to
                        // PermissionHelper. The options that take a photo or video ask for CAMERA
                        // as well as WRITE_EXTERNAL_STORAGE.
                        PermissionHelper.requestPermissions((MyChartActivity) getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionHelper.ErrorDisplayMode.SHOW_IF_NEVER_ASK_AGAIN, R.string.wp_permissions_photo_error_title, R.string.wp_permissions_photo_take_error_message, listener.imageTakeRequest());
                        break;
                    case ImagePick:
                        PermissionHelper.requestPermissions((MyChartActivity) getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionHelper.ErrorDisplayMode.SHOW_IF_NEVER_ASK_AGAIN, R.string.wp_permissions_photo_select_error_title, R.string.wp_permissions_photo_select_error_message, listener.imagePickRequest());
                        break;
                    case VideoTake:
                        PermissionHelper.requestPermissions((MyChartActivity) getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionHelper.ErrorDisplayMode.SHOW_IF_NEVER_ASK_AGAIN, R.string.wp_permissions_video_error_title, R.string.wp_permissions_video_error_message, listener.videoTakeRequest());
                        break;
                    case VideoPick:
                        PermissionHelper.requestPermissions((MyChartActivity) getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionHelper.ErrorDisplayMode.SHOW_IF_NEVER_ASK_AGAIN, R.string.wp_permissions_video_select_error_title, R.string.wp_permissions_video_select_error_message, listener.videoPickRequest());
                        break;
                    case FilePick:
                        PermissionHelper.requestPermissions((MyChartActivity) getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionHelper.ErrorDisplayMode.SHOW_IF_NEVER_ASK_AGAIN, R.string.wp_permissions_file_select_error_title, R.string.wp_permissions_file_select_error_message, listener.filePickRequest());
                        break;
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Cancelling the dialog, for example with the back button, reports to the host. A picked
        // item goes through the permission request above instead.
        listener.onCancelled();
    }


    //endregion

    //region Listener

    public enum AttachmentType
    {
        ImagePick,
        ImageTake,
        VideoPick,
        VideoTake,
        FilePick,
        None,
    }

    /**
     * Each request method returns the callback to hand to PermissionHelper for that choice.
     * onCancelled is called when the dialog is cancelled.
     */
    public interface AttachmentListener
    {
        PermissionHelper.PermissionCallback imageTakeRequest();
        PermissionHelper.PermissionCallback videoTakeRequest();
        PermissionHelper.PermissionCallback imagePickRequest();
        PermissionHelper.PermissionCallback videoPickRequest();
        PermissionHelper.PermissionCallback filePickRequest();
        void onCancelled();
    }

    //endregion
}
