/*
 * List item that reports submission by passing itself to the listener given at construction.
 */
package epic.mychart.android.library.appointments.viewmodels;

public class WaitListActionViewModel implements SectionItem{

    public interface WaitListActionListener {
        void onSubmitted(WaitListActionViewModel vm);
    }

    /**
     * Fixed at construction; no setter replaces it.
     */
    private WaitListActionListener listener;
    public WaitListActionViewModel(final WaitListActionListener listener) {
        this.listener = listener;
    }

    public void submit() {
        listener.onSubmitted(this);
    }


}
