package com.brivitra.patientengagement.core.component;

/**
 * Implemented by component fragments so a host can pass on reload requests and back presses.
 */
public interface IComponentFragment {
    /**
     * Called when a component is supposed to reload its data
     */
    void reload();

    /**
     * Called when a component is supposed to take over an onBackPressed() action
     * @return whether the onBackPressed() action was handled or not
     */
    boolean handleBackPressed();

}
