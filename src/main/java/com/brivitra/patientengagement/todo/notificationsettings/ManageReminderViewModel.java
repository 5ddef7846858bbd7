/*
 * Holds one flag, set when reminder settings change, which the host fragment reads when it stops.
 */
package com.brivitra.patientengagement.todo.notificationsettings;

import androidx.lifecycle.ViewModel;

public class ManageReminderViewModel extends ViewModel {
    private boolean changed = false;

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }
}
