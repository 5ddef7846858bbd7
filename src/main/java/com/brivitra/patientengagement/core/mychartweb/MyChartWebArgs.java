package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A Parcelable class containing the arguments for a MyChart web page, so they can be persisted upon
 * state recreations.
 */
public class MyChartWebArgs implements Parcelable {
    private final UserContext userContext;
    private final PatientContext patientContext;
    private final String url;
    private final List<Parameter> parameters;
    private final PEOrganizationInfo organizationInfo;

    /**
     * Constructor for the MyChartWebArgs class
     * @param userContext UserContext associated with the URL to be loaded
     * @param patientContext Optional PatientContext associated with the URL to be loaded
     * @param url The URL of the page to be loaded in the WebView
     * @param parameters Parameters for the page; an empty list is used when null
     */
    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, String url, List<Parameter> parameters) {
        // Uses a default organization info object, so getOrganizationInfo is non-null for callers
        // of this constructor.
        this(userContext, patientContext, url, parameters, new PEOrganizationInfo() );
    }


    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, String url, List<Parameter> parameters, PEOrganizationInfo organizationInfo) {
        this.userContext = userContext;
        this.patientContext = patientContext;
        this.url = url;
        // A null list is replaced with an empty one, so getParameters and addParameter never see
        // null.
        if(parameters != null) {
            // The caller's list is kept as given, not copied, so later addParameter calls also
            // change that list.
            this.parameters = parameters;
        }
        else {
            this.parameters = new ArrayList<>();
        }
        this.organizationInfo = organizationInfo;
    }

    public UserContext getUserContext() {
        return this.userContext;
    }

    public PatientContext getPatientContext() {
        return this.patientContext;
    }

    public String getUrl() {
        return this.url;
    }

    public List<Parameter> getParameters() {
        return this.parameters;
    }

    public PEOrganizationInfo getOrganizationInfo() {
        return this.organizationInfo;
    }

    /**
     * Changes the stored list directly, which is also the list getParameters returns.
     */
    void addParameter(Parameter parameter){
        this.parameters.add(parameter);
    }

    //region Parcelable

    private MyChartWebArgs(Parcel in) {
        this.userContext = in.readParcelable(UserContext.class.getClassLoader());
        this.patientContext = in.readParcelable(PatientContext.class.getClassLoader());
        this.url = in.readString();

        List<Parameter> ps = new ArrayList<>();
        in.readTypedList(ps, Parameter.CREATOR);
        // An empty list read back is replaced by a new empty list; either way parameters is never
        // null.
        if (!ps.isEmpty()) {
            this.parameters = ps;
        }
        else {
            this.parameters = new ArrayList<Parameter>();
        }

        // Unlike the public constructors, this value is whatever was written, which may be null if
        // the object was built with null organization info.
        this.organizationInfo = in.readParcelable(PEOrganizationInfo.class.getClassLoader());

    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.userContext, flags);
        dest.writeParcelable(this.patientContext, flags);
        dest.writeString(this.url);
        dest.writeTypedList(this.parameters);
        dest.writeParcelable(this.organizationInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MyChartWebArgs> CREATOR = new Parcelable.Creator<MyChartWebArgs>() {
        @Override
        public MyChartWebArgs createFromParcel(Parcel source) {
            return new MyChartWebArgs(source);
        }

        @Override
        public MyChartWebArgs[] newArray(int size) {
            return new MyChartWebArgs[size];
        }
    };
    //endregion Parcelable

}
