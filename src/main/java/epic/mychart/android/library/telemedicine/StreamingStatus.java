/*
 * Maps the numeric streaming-status codes 0 through 8 to named play, pause and privacy states, and
 * decodes incoming numbers or numeric strings back to those states, with Undefined (-1) returned
 * for anything unrecognized.
 */
package epic.mychart.android.library.telemedicine;

public enum StreamingStatus {
    Undefined(-1),
    Play(0),
    PauseBothOriginator(1),
    PauseBoth(2),
    PauseVideoOriginator(3),
    PauseVideo(4),
    PauseAudioOriginator(5),
    PauseAudio(6),
    Privacy(7),
    PrivacyAndMute(8);

    private int value;

    StreamingStatus(final int number) {
        this.value = number;
    }

    /**
     * Parses the text as an int and decodes it, so "7" gives Privacy, while non-numeric text such
     * as "abc" or a null string throws NumberFormatException and gives Undefined.
     */
    public static StreamingStatus getEnum(String value) {
        try {
            return getEnum(Integer.valueOf(value).intValue());
        }  catch (NumberFormatException e) {
            return Undefined;
        }
    }

    /**
     * Each code is listed explicitly, so a new constant also needs a case here, or it decodes as
     * Undefined.
     */
    public static StreamingStatus getEnum(int value) {
        switch (value) {
            case 0:
                return Play;
            case 1:
                return PauseBothOriginator;
            case 2:
                return PauseBoth;
            case 3:
                return PauseVideoOriginator;
            case 4:
                return PauseVideo;
            case 5:
                return PauseAudioOriginator;
            case 6:
                return PauseAudio;
            case 7:
                return Privacy;
            case 8:
                return PrivacyAndMute;
            default:
                return Undefined;
        }
    }

    public int getValue() {
        return value;
    }
}
