/*
 * Holds a named group of organizations and an enabled flag, with defaults of an empty name, false
 * and an empty list. setOrganizations stores the caller's list itself, so changes made through
 * that list show up in getOrganizations.
 */
package epic.mychart.android.library.sharedmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of organizations
 */
public class OrganizationGroup
{
    private String name = "";
    private boolean enabled = false;
    private List<OrganizationInfo> organizations = new ArrayList<>();

    public void setName(String name){
        this.name = name;
    }

    public void setOrganizations(List<OrganizationInfo> organizations){
        this.organizations = organizations;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public String getName(){
        return this.name;
    }

    public List<OrganizationInfo> getOrganizations(){
        return this.organizations;
    }

    public boolean isEnabled(){
        return enabled;
    }
}
