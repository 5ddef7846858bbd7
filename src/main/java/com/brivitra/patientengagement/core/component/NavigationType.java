package com.brivitra.patientengagement.core.component;

/**
 * How an {@link IComponentHost} presents the next screen of a component.
 */
public enum NavigationType {
    /** The screen is pushed on top of the current one, which it returns to. */
    DRILLDOWN,
    /** The screen starts a new workflow, apart from the current screen. */
    NEW_WORKFLOW,
    /** The screen takes the current one's place. */
    REPLACEMENT,
    /** The screen is shown as an alert over the current one. */
    ALERT,
    /** The screen is shown as an informational popover over the current one. */
    INFORMATION_POPOVER
}
