package epic.mychart.android.library.springboard;

import android.os.Parcel;

/**
 * Basic {@link ISpringboardItem} implementation, with serialization and a name.
 */
public abstract class SpringboardItem implements ISpringboardItem {

    private String name;
    private int badgeNum;

    /**
     * Constructor for SpringboardItem that takes in a name and badge number.
     *
     * @param name     - Name of the item
     * @param badgeNum - Optional number for the item.
     */
    public SpringboardItem(String name, int badgeNum) {
        this.name = name;
        this.badgeNum = badgeNum;
    }

    /**
     * Constructor that takes a Parcel and pulls out the values to initialize the SpringboardItem
     *
     * @param in - Parcel representing a SpringboardItem
     */
    protected SpringboardItem(Parcel in) {
        // The fields are read in the same order writeToParcel writes them. Both methods must
        // change together.
        name = in.readString();
        badgeNum = in.readInt();
    }

    /**
     * Writes the SpringboardItem to a Parcel.
     *
     * @param out   - {@link Parcel}
     * @param flags - Number describing Parcel options.
     */
    protected void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeInt(badgeNum);
    }

    public void setBadgeNum(int num) {
        this.badgeNum = num;
    }

    @Override
    public int getBadgeNum() {
        return badgeNum;
    }

    @Override
    public String getTitle() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
