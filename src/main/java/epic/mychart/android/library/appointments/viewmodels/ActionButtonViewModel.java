/*
 * Drives the state of an action button through a single observable ButtonState plus observable
 * primary text, secondary text and info that a view can watch. The transition methods
 * (startLoading, finishLoading, markActionComplete, restoreState, reset) each publish a new state
 * through setButtonState and then update two private flags. The flags remember whether a load is
 * in flight and whether the action was completed, so later transitions can pick the right state to
 * return to.
 */
package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.picker.IconLabel;

/**
 * View model for the action button.
 *
 */
public abstract class ActionButtonViewModel {
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///                                    Fields
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private final PEChangeObservable<TextProvider> primaryText = new PEChangeObservable<>(null);
    private final PEChangeObservable<TextProvider> secondaryText = new PEChangeObservable<>(null);
    private final PEChangeObservable<IconLabel> info = new PEChangeObservable<>(null);
    /**
     * The button starts out displayed, while the three other observables start as null until a
     * caller sets them.
     */
    private final PEChangeObservable<ButtonState> buttonState = new PEChangeObservable<>(ButtonState.DISPLAYING_BUTTON);

    /**
     * These flags are private and not observable; they exist only so finishLoading and
     * restoreState can choose a state, and each is written after the observable is updated.
     */
    private boolean complete = false;
    private boolean loading = false;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///                                 State transitions
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void finishLoading() {
        // The complete flag survives a load, so markActionComplete, startLoading, finishLoading
        // ends in ACTION_COMPLETE; with no prior completion it ends in DISPLAYING_BUTTON.
        setButtonState(complete ? ButtonState.ACTION_COMPLETE : ButtonState.DISPLAYING_BUTTON);
        loading = false;
    }
    public void startLoading() {
        setButtonState(ButtonState.LOADING);
        loading = true;
    }
    public void markActionComplete() {
        setButtonState(ButtonState.ACTION_COMPLETE);
        complete = true;
    }

    public void restoreState() {
        // Never yields ACTION_COMPLETE: a load begun with startLoading and not yet finished
        // returns to LOADING, and anything else returns to DISPLAYING_BUTTON, after which complete
        // is cleared.
        setButtonState(loading ? ButtonState.LOADING : ButtonState.DISPLAYING_BUTTON);
        complete = false;
    }

    public void reset() {
        setPrimaryText(null);
        setSecondaryText(null);
        // Only complete is cleared here; the loading flag and the info observable keep their
        // current values.
        setButtonState(ButtonState.LOADING);
        complete = false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///                                     Getters
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public PEChangeObservable<TextProvider> getPrimaryText() {
        return primaryText;
    }

    public void setPrimaryText(TextProvider primaryText) {
        this.primaryText.setValue(primaryText);
    }

    public PEChangeObservable<TextProvider> getSecondaryText() {
        return secondaryText;
    }

    public void setSecondaryText(TextProvider secondaryText) {
        this.secondaryText.setValue(secondaryText);
    }

    public PEChangeObservable<IconLabel> getInfo() {
        return info;
    }

    public void setInfo(IconLabel info) {
        this.info.setValue(info);
    }

    public PEChangeObservable<ButtonState> getButtonState() {
        return buttonState;
    }

    /**
     * Every transition above goes through this setter, but calling it directly changes the
     * observable without touching the complete or loading flags.
     */
    public void setButtonState(ButtonState buttonState) {
        this.buttonState.setValue(buttonState);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///                                     enum
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public enum ButtonState {
        DISPLAYING_BUTTON,
        LOADING,
        ACTION_COMPLETE
    }
}
