/*
 * Declares start and stop operations plus an AtomicBoolean cancelled flag that callers can share.
 */
package epic.mychart.android.library.custominterfaces;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A cancelable object.
 */
public interface Cancelable {

    void start();
    void stop();
    AtomicBoolean getCancelled();
}
