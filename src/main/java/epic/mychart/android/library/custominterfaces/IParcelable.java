/*
 * Combines Android Parcelable with XmlParsable so one type supports both parceling and XML
 * parsing.
 */
package epic.mychart.android.library.custominterfaces;

import android.os.Parcelable;

public interface IParcelable extends Parcelable, XmlParsable{

}
