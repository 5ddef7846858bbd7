/*
 * Immutable value describing one step of the web-session queue: a kind from SessionEventType
 * paired with the user and patient it applies to. The constructor is private, so instances come
 * only from the static factories, one per kind. WebSessionManager's dispatcher switches on
 * getType() and hands the two contexts to the matching handler. Either context may be null, and
 * nothing here checks them.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Class representing a webview session event
 */
class WebSessionEvent {

    /**
     * Fixed at construction; the manager reads it to choose which request the event starts.
     */
    private final SessionEventType type;
    private final UserContext userContext;
    private final PatientContext patientContext;

    private WebSessionEvent(SessionEventType type, UserContext userContext, PatientContext patientContext) {
        this.type = type;
        this.userContext = userContext;
        this.patientContext = patientContext;
    }

    SessionEventType getType() {
        return type;
    }

    UserContext getUserContext() {
        return userContext;
    }

    PatientContext getPatientContext() {
        return patientContext;
    }

    static WebSessionEvent createInitSession(UserContext userContext, PatientContext patientContext) {
        return new WebSessionEvent(SessionEventType.INIT_SESSION, userContext, patientContext);
    }

    static WebSessionEvent createSwitchContext(UserContext userContext, PatientContext patientContext) {
        return new WebSessionEvent(SessionEventType.SWITCH_CONTEXT, userContext, patientContext);
    }

    static WebSessionEvent createCleanupSession(UserContext userContext, PatientContext patientContext) {
        return new WebSessionEvent(SessionEventType.CLEANUP_SESSION, userContext, patientContext);
    }

    static WebSessionEvent createKeepAlive(UserContext userContext, PatientContext patientContext) {
        return new WebSessionEvent(SessionEventType.KEEP_ALIVE, userContext, patientContext);
    }

    static WebSessionEvent createSetUpLogout(UserContext userContext, PatientContext patientContext) {
        return new WebSessionEvent(SessionEventType.SET_UP_LOGOUT, userContext, patientContext);
    }

    /* All valid session event types */
    enum SessionEventType {
        /**
         * The dispatcher maps each constant to one handler: INIT_SESSION to a fresh login,
         * SWITCH_CONTEXT to a logout then login when the context differs, CLEANUP_SESSION to a
         * logout, KEEP_ALIVE to two page loads, and SET_UP_LOGOUT to fetching the logout url.
         */
        INIT_SESSION,
        SWITCH_CONTEXT,
        CLEANUP_SESSION,
        KEEP_ALIVE,
        SET_UP_LOGOUT
    }
}
