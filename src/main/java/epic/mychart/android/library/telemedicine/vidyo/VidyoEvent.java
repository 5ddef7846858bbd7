/*
 * Names the integer event codes 0 through 18 for video calls and decodes raw codes back to them,
 * with undefined (-1) as the fallback.
 */
package epic.mychart.android.library.telemedicine.vidyo;

public enum VidyoEvent {
    undefined(-1),
    CALL_ENDED(0),
    MSG_BOX(1),
    CALL_RECEIVED(2),
    CALL_STARTED(3),
    SWITCH_CAMERA(4),
    LOGIN_SUCCESSFUL(5),
    LINKENDPOINT_SUCCESSFUL(6),
    LOGOUT(7),
    SHOW_VIDEO(8),
    SHOW_WAITINGROOM(9),
    MUTE_AUDIO(10),
    UNMUTE_AUDIO(11),
    MUTE_VIDEO(12),
    UNMUTE_VIDEO(13),
    SERVER_MUTED_VIDEO(14),
    SERVER_MUTED_AUDIO(15),
    VIDYO_ERROR(16),
    VIDYO_KICKED_OUT(17),
    VIDYO_LOST_CONNECTION(18);

    private final int _value;

    VidyoEvent(int value) {
        this._value = value;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code matches, so an
     * unknown code such as 19 returns undefined.
     */
    static VidyoEvent valueOf(int value) {
        for( VidyoEvent e : values()) {
            if( e.getValue() == value ) {
                return e;
            }
        }
        return undefined;
    }

    public int getValue() {
        return _value;
    }
}
