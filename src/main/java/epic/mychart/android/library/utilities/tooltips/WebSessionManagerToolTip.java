/*
 * Defines the web session manager tool tip and its draggable view. The view's destroy hook cancels
 * any pending hide task posted to its handler.
 */
package epic.mychart.android.library.utilities.tooltips;

import android.content.Context;
import android.os.Handler;

/**
 * Tool tip for the web session manager.
 */
public class WebSessionManagerToolTip implements ToolTipManager.ToolTip {

    public static class WebSessionManagerToolTipView extends ToolTipManager.ToolTipView {

        private static int timeoutSeconds = 15;

        private Runnable hideRunnable;
        private Handler handler;

        public WebSessionManagerToolTipView(Context context) {
            super(context);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Skipped when no handler is set, so there is no null dereference on destroy.
            if (handler != null) {
                handler.removeCallbacks(hideRunnable);
            }
        }
    }
}
