package epic.mychart.android.library.springboard;

/**
 * One entry of the context dictionary sent with an extensible link request: a context type, the
 * name of the variable and its value (e.g. type "1", name "CSN" and the appointment's CSN).
 */
public class ContextItem {

    private final String type;
    private final String name;
    private final String value;

    /**
     * @param type  The context type of the item
     * @param name  The name of the context variable
     * @param value The value assigned to the context variable
     */
    public ContextItem(String type, String name, String value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
