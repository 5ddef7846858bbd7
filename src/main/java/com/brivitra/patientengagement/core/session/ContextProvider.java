package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the current organization together with its users, patients and encounters, and creates contexts for them.
 */
public class ContextProvider {
    /**
     * Eagerly created single instance; every context resolves its ids against this shared state,
     * and none of it is synchronized.
     */
    private static final ContextProvider instance = new ContextProvider();
    private IPEOrganization currentOrganization;
    /**
     * Keys are the provider's own stored objects from the find methods, so lookups rely on the key
     * classes' equals and hashCode.
     */
    private HashMap<IPEOrganization, List<IPEUser>> usersByOrganization = new HashMap<>();
    private HashMap<IPEUser, List<IPEPatient>> patientsByUser = new HashMap<>();
    private HashMap<IPEPatient, List<IPEEncounter>> encountersByPatient = new HashMap<>();

    //region public methods
    private ContextProvider(){

    }

    /**
     * Returns an instance of ContextProvider
     * @return The instance of ContextProvider.
     */
    public static ContextProvider getInstance(){return instance;}

    /**
     * Retrieves a context for the current organization.
     * @return Returns OrganizationContext object for the current organization, or null if no organization is set.
     */
    public OrganizationContext getOrganizationContext(){
        if(currentOrganization != null){
            return new OrganizationContext(currentOrganization.getOrganizationId());
        }else{
            return null;
        }
    }

    /**
     * Provides a UserContext object for an IPEOrganization and IPEUser.
     * @param organization IPEOrganization for user context being requested.
     * @param user IPEUser for user context being requested.
     * @return Returns UserContext object containing information about the organization and user.
     */
    public UserContext getUserContext(IPEOrganization organization, IPEUser user){
        if(organization == null || user == null){
            return null;
        }
        // The argument is used only for its id; the stored organization is what gets returned, so
        // a stale object with a matching id still resolves.
        IPEOrganization currentOrganization = findOrganization(organization.getOrganizationId());
        if(currentOrganization != null) {
            IPEUser currentUser = findUser(currentOrganization.getOrganizationId(), user.getPersonId());
            if(currentUser == null) {
                return null;
            }
            return new UserContext(currentOrganization.getOrganizationId(), currentUser.getPersonId());
        }else {
            return null;
        }
    }

    /**
     * Provides a PatientContext object for an IPEOrganization and IPEUser.
     * @param organization IPEOrganization for user context being requested.
     * @param user IPEUser for user context being requested.
     * @param patient IPEPatient for user patient being requested.
     * @return Returns PatientContext object containing information about the organization, user and patient.
     */
    public PatientContext getPatientContext(IPEOrganization organization, IPEUser user, IPEPatient patient){
        if(organization == null || user == null || patient == null){
            return null;
        }
        IPEOrganization currentOrganization = findOrganization(organization.getOrganizationId());
        if(currentOrganization != null) {
            IPEUser currentUser = findUser(currentOrganization.getOrganizationId(), user.getPersonId());
            if(currentUser != null) {
                IPEPatient currentPatient = findPatient(currentOrganization.getOrganizationId(), currentUser.getPersonId(), patient.getPersonId());
                if (currentPatient != null) {
                    return new PatientContext(currentOrganization.getOrganizationId(), currentUser.getPersonId(), currentPatient.getPersonId());
                } else {
                    return null;
                }
            }else{
                return null;
            }
        }else {
            return null;
        }
    }

    /**
     * Provides a BedsideContext object for an IPEOrganization, IPEUser and IPEPatient.
     * @param organization IPEOrganization for user context being requested.
     * @param user IPEUser for user context being requested.
     * @param patient IPEPatient for user patient being requested.
     * @param encounter IPEEncounter for user encounter being requested.
     * @return Returns BedsideContext object containing information about the organization, user, patient and encounter.
     */
    public BedsideContext getBedsideContext(IPEOrganization organization, IPEUser user, IPEPatient patient, IPEEncounter encounter){
        if(organization == null || user == null || patient == null || encounter == null){
            return null;
        }else {
            // The null checks sit here because the string overload dereferences organization, user
            // and patient without checking them.
            return getBedsideContext(organization, user, patient, encounter.getContactSerialNumber());
        }
    }

    /**
     * Provides a BedsideContext object for an IPEOrganization, IPEUser and IPEPatient.
     * @param organization IPEOrganization for user context being requested.
     * @param user IPEUser for user context being requested.
     * @param patient IPEPatient for user patient being requested.
     * @param encounterId String for user encounter being requested.
     * @return Returns BedsideContext object containing information about the organization, user, patient and encounter.
     */
    public BedsideContext getBedsideContext(IPEOrganization organization, IPEUser user, IPEPatient patient, String encounterId){
        // No null check: a null organization, user or patient throws NullPointerException here,
        // and a null encounterId only matches an encounter whose id is also null.
        IPEOrganization currentOrganization = findOrganization(organization.getOrganizationId());
        if(currentOrganization != null) {
            IPEUser currentUser = findUser(currentOrganization.getOrganizationId(), user.getPersonId());
            if(currentUser != null) {
                IPEPatient currentPatient = findPatient(currentOrganization.getOrganizationId(), currentUser.getPersonId(), patient.getPersonId());
                if (currentPatient != null) {
                    IPEEncounter currentEncounter = findEncounter(currentOrganization.getOrganizationId(), currentUser.getPersonId(), currentPatient.getPersonId(), encounterId);
                    if (currentEncounter != null) {
                        return new BedsideContext(currentOrganization.getOrganizationId(), currentUser.getPersonId(), currentPatient.getPersonId(), currentEncounter.getContactSerialNumber());
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }else {
                return null;
            }
        }else {
            return null;
        }
    }

    /**
     * Sets the IPEOrganization to the provider.
     * @param organization IPEOrganization for user context organization being set.
     */
    public void setOrganization(IPEOrganization organization){
        // Replacing the organization leaves the maps untouched; entries for an older organization
        // stay stored but no longer resolve, because every lookup goes through findOrganization.
        this.currentOrganization = organization;
    }

    /**
     * Sets the IPEUser for a particular IPEOrganization.
     * @param organization IPEOrganization for user context being set to.
     * @param users List<IPEUser> creating the user context.
     */
    public void setUsers(IPEOrganization organization, List <IPEUser> users){
        if(organization == null){
            return;
        }
        // Only the current organization can receive users; for any other id the call is silently
        // ignored.
        IPEOrganization currentOrg = findOrganization(organization.getOrganizationId());
        if(currentOrg != null){
            // Removing first means a null list clears the users instead of storing a null value.
            if(usersByOrganization.containsKey(currentOrg)){
                usersByOrganization.remove(currentOrg);
            }
            if(users != null) {
                usersByOrganization.put(currentOrg, users);
            }
        }
    }

    /**
     * Sets the IPEPatient for a particular IPEOrganization and IPEUser.
     * @param organization IPEOrganization for user context being set to.
     * @param user IPEUser for user context being set to.
     * @param patients List<IPEPatient> creating the patient context.
     */
    public void setPatients(IPEOrganization organization, IPEUser user, List<IPEPatient> patients){
        if(organization == null || user == null){
            return;
        }
        if(findOrganization(organization.getOrganizationId()) != null){
            // The passed organization's id is reused because findOrganization just confirmed it
            // matches the current one.
            IPEUser currentUser = findUser(organization.getOrganizationId(),user.getPersonId());
            if(currentUser != null) {
                if (patientsByUser.containsKey(currentUser)) {
                    patientsByUser.remove(currentUser);
                }
                if (patients != null) {
                    // The list is stored by reference, so later changes the caller makes to it
                    // show through here.
                    patientsByUser.put(currentUser, patients);
                }
            }
        }
    }

    /**
     * Sets the IPEEncounter for a particular IPEOrganization, IPEUser and IPEPatient.
     * @param organization IPEOrganization for user context being set to.
     * @param user IPEUser for user context being set to.
     * @param patient IPEPatient for user context being set to.
     * @param encounters List<IPEEncounter> creating the encounter context.
     */
    public void setEncounters(IPEOrganization organization, IPEUser user, IPEPatient patient, List<IPEEncounter> encounters){
        if(organization == null || user == null || patient == null){
            return;
        }
        // Patients and encounters can only be attached once their parent user and patient are
        // already registered, so calls must run in the order organization, users, patients,
        // encounters.
        if(findOrganization(organization.getOrganizationId()) != null && findUser(organization.getOrganizationId(), user.getPersonId()) != null){
            IPEPatient currentPatient = findPatient(organization.getOrganizationId(), user.getPersonId(),patient.getPersonId());
            if(currentPatient != null) {
                if (encountersByPatient.containsKey(currentPatient)) {
                    encountersByPatient.remove(currentPatient);
                }
                if (encounters != null) {
                    encountersByPatient.put(currentPatient, encounters);
                }
            }
        }
    }

    /**
     * Makes the given encounter the only one stored for a patient that is set for one of the
     * current organization's users.
     * @param patient IPEPatient whose encounter is being selected.
     * @param encounter IPEEncounter being selected, or null to remove the patient's encounters.
     */
    void setSelectedEncounter(IPEPatient patient, IPEEncounter encounter){
        List<IPEUser> users = getUsers(currentOrganization);
        if(patient == null || users == null){
            return;
        }
        for(IPEUser user : users){
            List<IPEPatient> patients = patientsByUser.get(user);
            if(patients == null){
                continue;
            }
            for(IPEPatient currentPatient : patients){
                if(StringUtils.areEqual(currentPatient.getPersonId(), patient.getPersonId())){
                    encountersByPatient.remove(currentPatient);
                    if(encounter != null){
                        encountersByPatient.put(currentPatient, Collections.singletonList(encounter));
                    }
                }
            }
        }
    }

    /**
     * Removes the current organization and all stored users, patients and encounters.
     */
    public void clear(){
        // Contexts created earlier keep their ids but return null from every getter until matching
        // data is set again.
        currentOrganization = null;
        usersByOrganization.clear();
        patientsByUser.clear();
        encountersByPatient.clear();
    }
    //endregion

    //region private/friendly methods

    /**
     * Retrieves the organization for a given organization identifier.
     * @param organizationId Identifier of the organization to be located.
     * @return The organization matching the given identifier, or null if the organization is not found.
     */
    IPEOrganization findOrganization(String organizationId){
        // Only one organization is tracked at a time; any id other than the current one resolves
        // to null.
        if(currentOrganization != null && StringUtils.areEqual(organizationId, currentOrganization.getOrganizationId())){
            return currentOrganization;
        }else{
            return null;
        }
    }

    /**
     * Retrieves the user for a given user identifier.
     * @param organizationId Identifier of the organization containing the user.
     * @param userId Identifier of the user to be located.
     * @return The user matching the given identifier, or null if the user is not found.
     */
    IPEUser findUser(String organizationId, String userId){
        IPEOrganization currentOrg = findOrganization(organizationId);
        // The containsKey and null checks let an organization with no list, or a null list,
        // resolve to no user instead of throwing.
        if(currentOrg != null && userId != null && usersByOrganization.containsKey(currentOrg) && usersByOrganization.get(currentOrg) != null){
            for(IPEUser u : usersByOrganization.get(currentOrg)){
                // The first user with a matching id wins; duplicate ids in the list are never
                // reached.
                if(StringUtils.areEqual(u.getPersonId(),userId)){
                    return u;
                }
            }
        }
        return null;
    }

    /**
     * Retrieves the users associated with a given organization.
     * @param organization The organization containing the users.
     * @return The list of users set for the organization, or null if the organization is not found or has no users set.
     */
    List<IPEUser> getUsers(IPEOrganization organization){
        if(organization == null){
            return null;
        }
        IPEOrganization currentOrganization = findOrganization(organization.getOrganizationId());
        if(currentOrganization != null){
            return usersByOrganization.get(currentOrganization);
        }else{
            return null;
        }
    }

    /**
     * Retrieves the patients for the given organization and user.
     * @param organization The organization containing the patients.
     * @param user The user the patients belong to.
     * @return The list of patients set for the user, or null if the organization or user are not found or no patients are set.
     */
    List<IPEPatient> getPatients(IPEOrganization organization, IPEUser user){
        if(organization == null || user == null){return null;}
        IPEUser currentUser;
        IPEOrganization currentOrg = findOrganization(organization.getOrganizationId());
        if(currentOrg != null) {
            currentUser = findUser(currentOrg.getOrganizationId(),user.getPersonId());
            if(currentUser != null) {
                return patientsByUser.get(currentUser);
            }else{
                return null;
            }
        }else {
            return null;
        }
    }

    /**
     * Retrieves the patient for a given patient identifier.
     * @param organizationId Identifier of the organization containing the patient.
     * @param userId Identifier of the user containing the patient
     * @param patientId Identifier of the patient to be located.
     * @return The patient matching the given identifier, or null if the patient is not found.
     */
    IPEPatient findPatient(String organizationId, String userId, String patientId){
        // Both lookups may return null, which makes getPatients return null and this method return
        // null.
        List<IPEPatient> p = getPatients(findOrganization(organizationId),findUser(organizationId,userId));
        if(p != null){
            for(IPEPatient pp : p){
                if(StringUtils.areEqual(pp.getPersonId(),patientId)){
                    return pp;
                }
            }
        }
        return null;
    }


    /**
     * Retrieves the encounters for given organization, user and patient.
     * @param organization The organization containing the encounters.
     * @param user The user containing the encounters.
     * @param patient The patient containing the encounters.
     * @return The list of encounters set for the patient, or null if the organization, user or patient are not found or no encounters are set.
     */
    List<IPEEncounter> getEncounters(IPEOrganization organization, IPEUser user, IPEPatient patient){
        if(organization == null || user == null || patient == null){
            return null;
        }
        IPEUser currentUser;
        IPEPatient currentPatient;
        IPEOrganization currentOrg = findOrganization(organization.getOrganizationId());
        if(currentOrg != null) {
            currentUser = findUser(currentOrg.getOrganizationId(),user.getPersonId());
            if(currentUser != null){
                // The caller's user id is used here instead of currentUser's; both were matched to
                // the same id by findUser.
                currentPatient = findPatient(currentOrg.getOrganizationId(), user.getPersonId(), patient.getPersonId());
                if(currentPatient != null) {
                    return encountersByPatient.get(currentPatient);
                } else {
                    return null;
                }
            }else{
                return null;
            }

        }else {
            return null;
        }
    }

    /**
     * Retrieves the encounter for a given encounter identifier.
     * @param organizationId Identifier of the organization containing the encounter.
     * @param userId Identifier of the user containing the encounter.
     * @param patientId Identifier of the patient containing the encounters.
     * @param encounterId Identifier of the encounter to be located.
     * @return The encounter matching the given identifier, or null if the encounter is not found.
     */
    IPEEncounter findEncounter(String organizationId, String userId, String patientId, String encounterId){
        // Each level is looked up again from scratch, so a missing organization, user or patient
        // yields null rather than an exception.
        List<IPEEncounter> e = getEncounters(findOrganization(organizationId),findUser(organizationId,userId),findPatient(organizationId, userId, patientId));
        if(e != null){
            for(IPEEncounter ee : e){
                if(StringUtils.areEqual(ee.getContactSerialNumber(),encounterId)){
                    return ee;
                }
            }
        }
        return null;
    }
    //endregion
}
