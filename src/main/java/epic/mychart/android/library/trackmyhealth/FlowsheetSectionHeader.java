package epic.mychart.android.library.trackmyhealth;

/**
 * Class for the TMH flowsheet section header.
 */
class FlowsheetSectionHeader extends Flowsheet {

    //region private/protected members

    // Fields should always use final where possible
    private final String title;

    //endregion

    //region Constructors

    /**
     * Constructor for a {@link FlowsheetSectionHeader} object.
     *
     * @param title Title of the section header.
     */
    public FlowsheetSectionHeader(String title) {
        super();

        this.title = title;
    }

    //endregion

    //region Getters/Setters

    /**
     * Gets the title of the section header.
     *
     * @return Title of the section header.
     */
    public String getTitle() {
        return title;
    }

    //endregion

}
