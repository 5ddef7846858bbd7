/*
 * Holds the provider fields that Gson fills from the JSON names in the annotations, and gives
 * null-safe getters over them. It writes and reads those fields to and from an Android Parcel in
 * one fixed order. Subclasses build on this order: their Parcel constructors call super(in) first
 * and their writeToParcel calls super.writeToParcel first, then append their own fields.
 */
package com.brivitra.patientengagement.careteam.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.google.gson.annotations.SerializedName;

/**
 * Parcelable version of Provider
 */
public abstract class BaseParcelableProvider implements Parcelable, IProviderImageDataSource
{
	@SerializedName("orgInfo") private final OrganizationInfo[] organizations;
	@SerializedName("ObjectID") private final String providerId;
	@SerializedName("Name") private final String name;
	@SerializedName("HasPhotoOnBlob") private final boolean hasPhotoOnBlob;
	@SerializedName("PhotoURL") private final String imageUrl;

	public String getName()
	{
		return name != null ? name : "";
	}

	@Override
	public String getProviderID() {
		return providerId != null ? providerId.trim() : "";
	}

	@Override
	public boolean hasImageOnBlob() {
		return hasPhotoOnBlob;
	}

	@Override
	public IOrganizationInfo getOrganization() {
		return getPrimaryOrganization();
	}

	public OrganizationInfo getPrimaryOrganization()
	{
		// Returns the first entry only when the array exists, is non-empty and its first slot is
		// non-null.
		if(organizations != null && organizations.length > 0 && organizations[0] != null)
		{
			return organizations[0];
		}
		else
		{
			// A new empty OrganizationInfo stands in when there is none, so callers of
			// getOrganization never receive null from this method.
			return new OrganizationInfo();
		}
	}

	public OrganizationInfo[] getOrganizations() {
		return organizations;
	}

	@Override
	public String getImageURL() {
		return imageUrl != null ? imageUrl : "";
	}

	/**
	 * Copy constructor used by subclasses. It assigns the organizations array reference itself, so
	 * both objects share one array.
	 */
	BaseParcelableProvider(BaseParcelableProvider providerData)
	{
		this.organizations = providerData.organizations;
		this.providerId = providerData.providerId;
		this.name = providerData.name;
		this.hasPhotoOnBlob = providerData.hasPhotoOnBlob;
		this.imageUrl = providerData.imageUrl;
	}

	BaseParcelableProvider(Parcel in)
	{
		// Fields must be read in exactly the order writeToParcel writes them: organizations, id,
		// name, photo flag, URL. Changing one side without the other shifts every later value.
		this.organizations = in.createTypedArray(OrganizationInfo.CREATOR);
		this.providerId = in.readString();
		this.name = in.readString();
		this.hasPhotoOnBlob = in.readByte() != 0;
		this.imageUrl = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedArray(organizations, flags);
		dest.writeString(providerId);
		dest.writeString(name);
		dest.writeByte((byte) (hasPhotoOnBlob ? 1 : 0));
		dest.writeString(imageUrl);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
