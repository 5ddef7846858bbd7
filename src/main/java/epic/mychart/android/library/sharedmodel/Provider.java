/*
 * Models one care provider and fills it in one of three ways: parseXml reads a server XML node,
 * the detailed constructor takes known values, or the Parcel constructor reads back what
 * writeToParcel wrote. Several getters combine fields rather than return one. Department name and
 * address prefer the nested Department, the photo URL prefers an override, and the name has HTML
 * stripped when it is flagged as encoded. Providers sort with primary care providers first and
 * then by a locale-aware name comparison. Equality and hashing use only the id, and the first
 * entry in organizations supplies the image cache key and the organization info.
 */
package epic.mychart.android.library.sharedmodel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.IWPProvider;
import epic.mychart.android.library.clinical.RoleInfo;
import epic.mychart.android.library.clinical.VisitType;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.Named;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.images.BitmapCache;
import epic.mychart.android.library.images.ProviderImage;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.DateUtil;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Provider implements IAppointmentComponentAPI.IAppointmentProvider,
                                 IWPProvider,
                                 IParcelable,
                                 Named,
                                 ProviderImage,
                                 Comparable
{
    /**
     * Filled from the DepartmentIDs element; the list is final, so parsing appends to it and never
     * replaces it.
     */
    private final ArrayList<String> departmentIds = new ArrayList<>();
    /**
     * When true, getName strips HTML from the stored name on every call; the raw text stays in
     * name.
     */
    private boolean nameEncoded = false;

    private String id = "";
    private final ArrayList<Category> languages = new ArrayList<>(1);
    private boolean pcp;
    private boolean canDirectSchedule;
    private boolean canRequestAppointment;
    private boolean canMessage;
    private boolean canRequestCustomAppointment;
    private boolean hasNoProviderRecord;
    private boolean isNewSchedulingEnabled;
    private String name = "";
    private String photoUrl = "";
    /**
     * parseXml never sets this field, only the detailed constructor or a Parcel does. When it is
     * non-empty, getPhotoUrl returns it instead of photoUrl.
     */
    private String photoUrlOverride;
    private final Category sex;
    private final ArrayList<Category> specialties = new ArrayList<>(1);
    private String departmentName = "";
    private String phone = "";
    private String pcpType = "";
    private String outOfContactEndDate = "";
    private String address = "";
    /**
     * Left at 0 when the element is absent or not an integer. It is not written to the Parcel, so
     * a copy read back from one also holds 0.
     */
    private int waitTimeSeconds;
    private boolean hasPhotoOnBlob;

    /**
     * Department whose name and address take precedence over the plain fields.
     */
    private final Department department;

    private List<RoleInfo> providerRoles = new ArrayList<>();
    /**
     * Stays null until a "type" element is parsed. Like waitTimeSeconds, it is not parcelled.
     */
    private ProviderType type;
    private List<VisitType> schedulableVisitTypes = new ArrayList<>();
    private List<Department> departments = new ArrayList<>();
    private String infoBlurbUrl = "";
    private String webPageUrl = "";
    /**
     * Final, so setOrganizations replaces its contents in place, and a list already returned by
     * getOrganizations sees the new entries.
     */
    private final List<OrganizationInfo> organizations = new ArrayList<>();

    public Provider()
    {
        sex = new Category();
        department = new Department();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any field added to one method
     * must go into the other at the same position, or every later read shifts.
     */
    public Provider(Parcel in)
    {
        in.readStringList(departmentIds);
        id = in.readString();
        // The length and index order must match the nine flags written by writeToParcel: pcp at 0
        // and so on through hasPhotoOnBlob at 8.
        boolean[] arr = new boolean[9];
        in.readBooleanArray(arr);
        pcp = arr[0];
        canDirectSchedule = arr[1];
        canRequestAppointment = arr[2];
        canMessage = arr[3];
        canRequestCustomAppointment = arr[4];
        hasNoProviderRecord = arr[5];
        nameEncoded = arr[6];
        isNewSchedulingEnabled = arr[7];
        hasPhotoOnBlob = arr[8];
        name = in.readString();
        photoUrl = in.readString();
        sex = in.readParcelable(Category.class.getClassLoader());
        departmentName = in.readString();
        phone = in.readString();
        pcpType = in.readString();
        outOfContactEndDate = in.readString();
        address = in.readString();
        in.readTypedList(languages, Category.CREATOR);
        in.readTypedList(specialties, Category.CREATOR);
        department = in.readParcelable(Department.class.getClassLoader());
        photoUrlOverride = in.readString();
        in.readList(providerRoles, RoleInfo.class.getClassLoader());
        in.readList(schedulableVisitTypes, VisitType.class.getClassLoader());
        in.readList(departments, Department.class.getClassLoader());
        infoBlurbUrl = in.readString();
        webPageUrl = in.readString();
        in.readList(organizations, OrganizationInfo.class.getClassLoader());
    }

    /**
     * Builds a provider from known values without XML. It always ends with exactly one
     * organization and one role.
     */
    public Provider(final String id,
                    final String name,
                    final String photoUrl,
                    final String photoUrlOverride,
                    final String oocEndDate,
                    final boolean canMessage,
                    final boolean nameEncoded,
                    final boolean hasPhotoOnBlob,
                    final boolean isPcp,
                    final String pcpType,
                    final boolean isExternal,
                    final String roleRelationshipName,
                    final String roleSpecialtyName)
    {
        sex = new Category();
        department = new Department();

        setId(id);
        setName(name);
        setPhotoUrl(photoUrl);
        this.photoUrlOverride = photoUrlOverride;
        setOutOfContactEndDate(oocEndDate);
        this.canMessage = canMessage;
        this.nameEncoded = nameEncoded;
        this.hasPhotoOnBlob = hasPhotoOnBlob;
        this.pcp = isPcp;
        setPcpType(pcpType);
        // Only the external flag is set here, so getOrganization returns this single entry and
        // isPrimaryOrganizationEnabled reports isExternal.
        OrganizationInfo organizationInfo = new OrganizationInfo(isExternal);
        organizations.clear();
        organizations.add(organizationInfo);

        // Each category carries only a name. getRoleDescription and getCategoryName read these
        // names from the single role built below.
        final Category roleRelationship = new Category();
        roleRelationship.setName(roleRelationshipName);

        final Category roleSpecialty = new Category();
        roleSpecialty.setName(roleSpecialtyName);

        final RoleInfo roleInfo = new RoleInfo(roleRelationship, roleSpecialty);
        providerRoles.clear();
        providerRoles.add(roleInfo);
    }

    /**
     * Allows construction of a Provider object with nameEncoded.
     *
     * @param doesNameNeedDecoding Whether or not the name needs to be decoded.
     */
    public Provider(boolean doesNameNeedDecoding)
    {
        // Delegating to this() creates sex and department before the flag is set, because both are
        // final and must be assigned in every constructor.
        this();
        nameEncoded = doesNameNeedDecoding;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeStringList(departmentIds);
        out.writeString(id);
        // Any reordering here must also be made in the Parcel constructor, which unpacks this
        // array by index.
        out.writeBooleanArray(new boolean[]{ pcp, canDirectSchedule, canRequestAppointment,
                                             canMessage, canRequestCustomAppointment,
                                             hasNoProviderRecord, nameEncoded, isNewSchedulingEnabled, hasPhotoOnBlob });
        out.writeString(name);
        out.writeString(photoUrl);
        out.writeParcelable(sex, flags);
        out.writeString(departmentName);
        out.writeString(phone);
        out.writeString(pcpType);
        out.writeString(outOfContactEndDate);
        out.writeString(address);
        out.writeTypedList(languages);
        out.writeTypedList(specialties);
        out.writeParcelable(department, flags);
        out.writeString(photoUrlOverride);
        out.writeList(providerRoles);
        out.writeList(schedulableVisitTypes);
        out.writeList(departments);
        out.writeString(infoBlurbUrl);
        out.writeString(webPageUrl);
        out.writeList(organizations);
    }

    /**
     * Android uses this to rebuild a Provider from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>()
    {
        @Override
        public Provider createFromParcel(Parcel in)
        {
            return new Provider(in);
        }

        @Override
        public Provider[] newArray(int size)
        {
            return new Provider[size];
        }
    };

    /**
     * Reads events after the opening tag until XmlUtils.shouldContinueReading stops at the end of
     * nodeName. Tags not listed are skipped. The list elements languages, specialties, roles,
     * visit types and departments append to their lists, so parsing the same object twice doubles
     * them. The orginfo and organizations elements instead replace the whole organization list.
     */
    @Override
    public void parseXml(XmlPullParser xpp, String nodeName) throws XmlPullParserException, IOException
    {
        int eventType = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, eventType, nodeName))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Lowercasing with Locale.US keeps matching independent of the device locale; in
                // Turkish, for example, "ID" would otherwise lowercase to a dotless i.
                switch (XmlUtils.getLocalName(xpp).toLowerCase(Locale.US))
                {
                    case "ispcp":
                        setPcp(xpp.nextText());
                        break;
                    case "type":
                        setType(xpp.nextText());
                        break;
                    case "oocenddate":
                        setOutOfContactEndDate(xpp.nextText());
                        break;
                    case "pcptype":
                        setPcpType(xpp.nextText());
                        break;
                    case "address":
                        setAddress(xpp.nextText());
                        break;
                    case "departmentname":
                        setDepartmentName(TextHelper.stripHtml(xpp.nextText()));
                        break;
                    case "phone":
                        setPhone(xpp.nextText());
                        break;
                    case "languages":
                        languages.addAll(XmlUtils.readObjectList(xpp, "Language", "Languages", Category.class).getObjects());
                        break;
                    case "specialties":
                        specialties.addAll(XmlUtils.readObjectList(xpp, "Specialty", "Specialties", Category.class).getObjects());
                        break;
                    case "sex":
                        // sex and department are final, so their contents are parsed into the
                        // existing objects in place.
                        sex.parseXml(xpp, "Sex");
                        break;
                    case "providerroles":
                        providerRoles.addAll(XmlUtils.readObjectList(xpp, "RoleInfo", "ProviderRoles", RoleInfo.class).getObjects());
                        break;
                    case "schedulablevisittypes":
                        schedulableVisitTypes.addAll(XmlUtils.readObjectList(xpp, "VisitType", "SchedulableVisitTypes", VisitType.class).getObjects());
                        break;
                    case "departments":
                        departments.addAll(XmlUtils.readObjectList(xpp, "Department", "Departments", Department.class).getObjects());
                        break;
                    // orginfo and Organizations both feed setOrganizations, so whichever appears
                    // later in the XML wins.
                    case "orginfo":
                        setOrganizations(XmlUtils.readObjectList(xpp, "OrganizationInfo", "orgInfo", OrganizationInfo.class).getObjects());
                        break;
                    case "organizations":
                        setOrganizations(XmlUtils.readObjectList(xpp, "OrganizationInfo", "Organizations", OrganizationInfo.class).getObjects());
                        break;
                    case "department":
                        department.parseXml(xpp, "Department");
                        break;
                    case "departmentids":
                        XmlUtils.readStringsUntil(xpp, eventType, this.departmentIds, "DepartmentIDs");
                        break;
                    case "id":
                    // Both tag names set the id; if both are present, the last one read wins.
                    case "objectid":
                        setId(xpp.nextText());
                        break;
                    case "waittimeseconds":
                        setWaitTimeSeconds(xpp.nextText());
                        break;
                    case "hasphotoonblob":
                        // Boolean.parseBoolean returns true only for "true" in any case; "1",
                        // "yes" or an empty text all give false.
                        hasPhotoOnBlob = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "photourl":
                        setPhotoUrl(xpp.nextText());
                        break;
                    case "canmessage":
                        canMessage = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "candirectschedule":
                        this.canDirectSchedule = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "canrequestcustomappointment":
                        this.canRequestCustomAppointment = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "canrequestappointment":
                        this.canRequestAppointment = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "isnewschedulingenabled":
                        this.isNewSchedulingEnabled = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "hasnoproviderrecord":
                        this.hasNoProviderRecord = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "webpageurl":
                        this.webPageUrl = xpp.nextText();
                        break;
                    case "infoblurburl":
                        this.infoBlurbUrl = xpp.nextText();
                        break;
                    case "name":
                        this.setName(xpp.nextText());
                        break;
                    default:
                        break;
                }
            }
            // Each pass advances one event, including after a nextText or nested read, until the
            // closing tag of nodeName.
            eventType = xpp.next();
        }
    }

    /**
     * Parses the text as a base-10 int, for example "45" gives 45. Any failure, such as "abc", an
     * empty string, a null or a value above Integer.MAX_VALUE, falls back to 0.
     */
    private void setWaitTimeSeconds(String txt)
    {
        try
        {
            this.waitTimeSeconds = Integer.parseInt(txt);
        }
        catch (Exception ex)
        {
            this.waitTimeSeconds = 0;
        }
    }

    /**
     * Maps the numeric text to a ProviderType, for example "2" gives RESOURCE. A number with no
     * match, such as "7", gets ERROR from ProviderType.valueOf, and non-numeric text hits the
     * catch and also gets ERROR.
     */
    private void setType(String txt)
    {
        try
        {
            type = ProviderType.valueOf(Integer.parseInt(txt));
        }
        catch (Exception ex)
        {
            type = ProviderType.ERROR;
        }
    }

    private void setDepartmentName(String departmentName)
    {
        this.departmentName = departmentName;
    }

    /**
     * Returns the nested department's name when it is non-empty, and otherwise the DepartmentName
     * text, which parseXml stored after stripping HTML. The null check covers a department read
     * back from a Parcel.
     */
    public String getDepartmentName()
    {
        if (department != null && !StringUtils.isNullOrEmpty(department.getName()))
        {
            return department.getName();
        }
        else
        {
            return departmentName;
        }
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getPhone()
    {
        return phone;
    }

    private void setPcpType(String pcpType)
    {
        this.pcpType = pcpType;
    }

    @Override
    public String getPcpType()
    {
        return pcpType;
    }

    private void setOutOfContactEndDate(String oocEndDate)
    {
        outOfContactEndDate = oocEndDate;
    }

    /**
     * Stored as server text and parsed on each call. What comes back for an empty or malformed
     * value depends on DateUtil.parse.
     */
    @Override
    public Date getOutOfContactEndDate()
    {
        return DateUtil.parse(outOfContactEndDate, DateUtil.DateStyle.SERVER_DATE);
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    /**
     * Falls back to the parsed Address text when department is null or gives neither address. For
     * example, a department with an empty display address and an address whose text is "1 Main St"
     * returns "1 Main St".
     */
    public String getAddress()
    {
        //Prefer the department's display address, then its address, before the parsed address.
        if (department != null)
        {
            if (!StringUtils.isNullOrEmpty(department.getDisplayAddress()))
            {
                return department.getDisplayAddress();
            }
            else if (department.getAddress() != null && !StringUtils.isNullOrEmpty(department.getAddress().toString()))
            {
                return department.getAddress().toString();
            }
        }
        return address;
    }

    private void setPcp(String isPcp)
    {
        pcp = Boolean.parseBoolean(isPcp);
    }

    @Override
    public boolean isPcp()
    {
        return pcp;
    }

    public ArrayList<String> getDepartmentIds()
    {
        // Returns the live internal list, so callers that change it change this provider.
        return departmentIds;
    }

    @Override
    public String getId()
    {
        return id;
    }

    private void setId(String id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        // The stored name is never altered; when nameEncoded is set, the stripping is repeated on
        // each call.
        return nameEncoded ? TextHelper.stripHtml(name) : name;
    }

    private void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String getPhotoUrl()
    {
        // For example, an override of "" or null returns photoUrl, while any non-empty override is
        // returned as is.
        return TextHelper.isNullOrEmpty(photoUrlOverride) ? photoUrl: photoUrlOverride;
    }

    private void setPhotoUrl(String photoUrl)
    {
        this.photoUrl = photoUrl;
    }

    private ArrayList<Category> getSpecialties()
    {
        return specialties;
    }

    public Department getDepartment()
    {
        return department;
    }

    /**
     * Copies the entries into the final list instead of keeping the caller's list, so later
     * changes to newOrganizations do not affect this provider.
     */
    public void setOrganizations(List<OrganizationInfo> newOrganizations)
    {
        organizations.clear();;
        organizations.addAll(newOrganizations);
    }

    public List<OrganizationInfo> getOrganizations()
    {
        return organizations;
    }

    @Override
    public int compareTo(Object another)
    {
        // Only other Providers can be compared; any other type throws ClassCastException at the
        // cast.
        return compareProviders((Provider) another);
    }

    /**
     * Providers with equal ids return 0. Otherwise a PCP sorts before a non-PCP, and two providers
     * of the same PCP status are compared by getName. A Collator for the current locale is built
     * on each call. Canonical decomposition makes a precomposed and a decomposed accented letter
     * compare equal. Secondary strength keeps accent differences but ignores case, so "ada" and
     * "Ada" compare as 0 even with different ids.
     */
    public int compareProviders(Provider another)
    {
        if (this.equals(another))
        {
            return 0;
        }
        else if (pcp && !another.isPcp())
        {
            return -1;
        }
        else if (another.isPcp() && !pcp)
        {
            return 1;
        }
        else
        {
            Collator comparator = Collator.getInstance(LocaleUtil.getCurrentLocale());
            comparator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            comparator.setStrength(Collator.SECONDARY);
            return comparator.compare(this.getName(), another.getName());
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        else if (!(o instanceof Provider))
        {
            return false;
        }
        else
        {
            Provider p = (Provider)o;
            // Equality rests only on id, so two Providers with the same id but different names or
            // flags are equal. hashCode uses the same id to stay consistent with this.
            return p.getId().equals(this.getId());
        }
    }

    @Override
    public int hashCode()
    {
        return getId().hashCode();
    }

    /**
     * Eligibility here means direct scheduling is allowed, not that a request or a message can be
     * sent.
     */
    @Override
    public boolean isEligible() { return canDirectSchedule; }

    public boolean canRequestAppointment() { return canRequestAppointment; }

    public boolean canMessage() { return canMessage; }

    public boolean isNewSchedulingEnabled() { return isNewSchedulingEnabled; }

    private List<RoleInfo> getProviderRoles() { return providerRoles; }

    private List<Department> getDepartments() { return departments; }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Walks the roles in order and returns the first usable label. A non-empty relationship name
     * wins. Otherwise a PCP type whose value is "1" gives the localized PCP string, and any other
     * non-empty PCP type name is returned. Roles with neither are skipped, and an empty string
     * comes back if no role yields a label.
     */
    public CharSequence getRoleDescription(Context context)
    {
        List<RoleInfo> roles = this.getProviderRoles();
        if (roles != null && roles.size() > 0)
        {
            for (RoleInfo role : roles)
            {
                //Prefer Relationship over Pcp Type
                if (role.getRelationship() != null && !StringUtils.isNullOrEmpty(role.getRelationship().getName()))
                {
                    return role.getRelationship().getName();
                }
                else if (role.getPcpType() != null)
                {
                    if ("1".equals(role.getPcpType().getValue()))
                    {
                        return context.getString(R.string.wp_provider_pcp);
                    }
                    else if (!StringUtils.isNullOrEmpty(role.getPcpType().getName()))
                    {
                        return role.getPcpType().getName();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Looks for a specialty name in three tiers and returns the first non-empty one. Role
     * specialties come first, then the provider's own specialties, then each listed department's
     * specialty. For example, if the roles have no specialty but the provider lists "Cardiology",
     * that is returned without looking at departments. The result is an empty string when all
     * three tiers yield nothing.
     */
    public CharSequence getCategoryName()
    {
        List<RoleInfo> roles = this.getProviderRoles();
        if (roles != null && roles.size() > 0)
        {
            for (RoleInfo role : roles)
            {
                Category specialty = role.getSpecialty();
                if (specialty != null && !StringUtils.isNullOrEmpty(specialty.getName()))
                {
                    return specialty.getName();
                }
            }
        }

        //default to provider specialties.
        List<Category> specialties = this.getSpecialties();
        if (specialties != null && specialties.size() > 0)
        {
            for (Category specialty : specialties)
            {
                if (specialty != null && !StringUtils.isNullOrEmpty(specialty.getName()))
                {
                    return specialty.getName();
                }
            }
        }

        //default to department specialties.
        List<Department> departmentsList = this.getDepartments();
        if (departmentsList != null && departmentsList.size() > 0)
        {
            for (Department department : departmentsList)
            {
                Category specialty = department.getSpecialty();
                if (specialty != null && !StringUtils.isNullOrEmpty(specialty.getName()))
                {
                    return specialty.getName();
                }
            }
        }
        return "";
    }

    @Override
    public String getImageId()
    {
        // The image id is the same URL getPhotoUrl returns, so an override also changes which
        // image is requested.
        return getPhotoUrl();
    }

    @Override
    public boolean isBlobSupported()
    {
        return hasPhotoOnBlob;
    }

    @Override
    public String getProviderId()
    {
        // TextHelper.trimToEmpty keeps padding around the id out of keys built from it.
        return TextHelper.trimToEmpty(getId());
    }

    @Override
    public String getCacheKey()
    {
        // The key combines the trimmed id with the first organization, which is null when the
        // provider has none.
        return BitmapCache.buildProviderKey(getProviderId(), getOrganization());
    }

    @Override
    public OrganizationInfo getOrganization()
    {
        // Only the first entry is used as the provider's organization; null means none has been
        // set or parsed.
        if (getOrganizations().size() > 0)
        {
            return getOrganizations().get(0);
        }
        else
        {
            return null;
        }
    }

    public boolean isPrimaryOrganizationEnabled()
    {
        // Reports the first organization's external flag, and false when there is no organization.
        if (getOrganization() != null)
        {
            return getOrganization().isExternal();
        }
        else
        {
            return false;
        }
    }

    @Override
    public PEOrganizationInfo getOrganizationInfo()
    {
        OrganizationInfo mchtOrgInfo = this.getOrganization();
        // Requires at least one organization, because the first one is dereferenced directly to
        // copy its id, name, image id, link status value and external flag.
        return new PEOrganizationInfo(mchtOrgInfo.getOrganizationId(), mchtOrgInfo.getOrganizationName(), mchtOrgInfo.getImageId(), mchtOrgInfo.getLinkStatus().getValue(), mchtOrgInfo.isExternal());
    }

    /**
     * Maps the numeric codes in the server's type element to named kinds, with ERROR (-1) standing
     * in for any code that cannot be mapped.
     */
    private enum ProviderType
    {
        ERROR(-1),
        UNKNOWN(0),
        PROVIDER(1),
        RESOURCE(2),
        CLASS(3);

        private int value;

        ProviderType(int value)
        {
            this.value = value;
        }

        /**
         * Does a linear scan of the constants by numeric value and returns ERROR when none
         * matches. It overloads the enum's built-in valueOf(String), which looks up by constant
         * name.
         */
        public static ProviderType valueOf(int provTypeValue)
        {
            for (ProviderType providerType : values())
            {
                if (providerType.getValue() == provTypeValue)
                {
                    return providerType;
                }
            }
            return ERROR;
        }

        public int getValue()
        {
            return value;
        }
    }
}
