package com.brivitra.patientengagement.core.ui.tutorials;

import java.util.HashMap;

/**
 * A host for showing {@link PETutorialUIModel}s
 */
public interface IPETutorialHost {

    /**
     * Whether or not tutorials can be shown
     */
    boolean isTutorialAllowed();

    /**
     * Returns replacement values for tutorial text
     */
    HashMap<String, CharSequence> getReplacementValues();

    /**
     * Notify the host that the tutorial with the given ID has been shown
     */
    void markTutorialShown(String tutorialId);

    /**
     * Returns whether the tutorial with the given ID has been shown before
     */
    boolean hasBeenShown(String tutorialId);

    /**
     * Changes the visibility of any tutorial-related UI elements
     */
    void setTutorialVisible(boolean visible);
}
