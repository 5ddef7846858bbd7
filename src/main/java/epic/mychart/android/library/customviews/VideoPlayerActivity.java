package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a video file, with the standard playback controls.
 */
public class VideoPlayerActivity extends AttachmentViewerActivity
{
    private static final String STATE_POSITION = ".customviews.VideoPlayerActivity#STATE_POSITION";

    private VideoView videoView;

    /**
     * Creates an intent that plays the video.
     *
     * @param path       The video file.
     * @param allowSave  Whether the user may save the video.
     * @param allowShare Whether the user may share the video with another app.
     * @param dcsId      The id of the video, recorded when it is saved.
     */
    public static Intent createIntent(Context context, String path, boolean allowSave, boolean allowShare, String dcsId)
    {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_ALLOW_SAVE, allowSave);
        intent.putExtra(EXTRA_ALLOW_SHARE, allowShare);
        intent.putExtra(EXTRA_DCS_ID, dcsId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        videoView = new VideoView(this);
        // Full width, natural height, centred in the frame.
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        MediaController controller = new MediaController(this);
        // The controls are placed over the video view.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoPath(getPath());
        // After a recreation such as a rotation, playback resumes at the saved position; a first
        // launch starts at 0.
        if (savedInstanceState != null)
        {
            videoView.seekTo(savedInstanceState.getInt(STATE_POSITION, 0));
        }
        // Playback starts at once, on first launch and after recreation.
        videoView.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The position in milliseconds, read back in onCreate.
        outState.putInt(STATE_POSITION, videoView.getCurrentPosition());
    }
}
