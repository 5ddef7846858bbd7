package epic.mychart.android.library.api.user;

import epic.mychart.android.library.api.shared.IWPPerson;

/**
 * An IWPUser represents the user that is logged in.
 */
public interface IWPUser extends IWPPerson {
}
