package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.google.gson.annotations.SerializedName;

/**
 * Button target sent by the service. The type is stored as the raw integer and is mapped to the
 * enum only when it is read.
 */
public class Action {
    @SerializedName("Uri")
    private String _uri;
    @SerializedName("UriDisplayText")
    private String _displayText;
    @SerializedName("UriType")
    private int _uriType;
    @SerializedName("UriIconKey")
    private String _uriIconKey;

    @SerializedName("UriId")
    private String _id;

    /**
     * Creates a new Action with the provided uri, display text, and uri type. No icon is set. ID will be null.
     */
    public Action(String uri, String displayText, ActionUriType uriType){
        _uri = uri;
        _displayText = displayText;
        // Only the enum's integer is kept, so this object serializes the same way it was received.
        _uriType = uriType._value;
    }

    /**
     * Creates a new Action with the provided uri, display text, uri type, and icon key. ID will be empty.
     */
    public Action(String uri, String displayText, ActionUriType uriType, String iconKey){
        _uri = uri;
        _displayText = displayText;
        _uriType = uriType._value;
        _uriIconKey = iconKey;
        // Unlike the three-argument constructor, this one sets the id to an empty string rather
        // than null.
        _id = "";
    }

    public String getUri() {
        return _uri;
    }

    public String getDisplayText() {
        return _displayText;
    }

    /**
     * An integer with no matching constant, including one missing from the JSON, maps to UNKNOWN
     * or REDIRECT as the loop finds it; a missing value reads as 0, which is REDIRECT.
     */
    public ActionUriType getType() {return ActionUriType.getTypeForInt(_uriType);}

    public String getIconKey() {
        return _uriIconKey;
    }

    public String getId() {
        return _id;
    }

    public enum ActionUriType {
        UNKNOWN(-1),
        /**
         * Represents Redirect
         */
        REDIRECT(0),
        /**
         *  Represents Invisible Post
         */
        INVISIBLE_POST(1),
        /**
         *  Represents Soft Post
         */
        SOFT_POST(2),
        /**
         *  Represents Hard Post
         */
        HARD_POST(3),
        /**
         * Represents FastPass Appointment Post
         */
        FDI(4),
        /**
         * Special option for when the user should manually refresh the item feed.
         */
        RELOAD(999);

        private final int _value;

        ActionUriType(int value){
            _value = value;
        }

        /**
         * Linear scan over the constants; any unmatched value gives UNKNOWN instead of throwing.
         */
        public static ActionUriType getTypeForInt(int value){
            for(ActionUriType type: ActionUriType.values()){
                if(type._value == value){
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
}
