package com.brivitra.patientengagement.careteam.models;

import android.content.Context;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;

import java.util.ArrayList;

/**
 * A provider that can be shown and sorted in a provider list
 */
public interface IListableProvider extends Parcelable, IProviderImageDataSource {
	/**
	 * Each provider supplies the full set of sort choices. The list UI compares providers of mixed
	 * types using these comparators.
	 */
	ArrayList<ProviderListManager.SortOption> getSortOptions(Context context);
	String getRolesText(Context context);
	String getName();
}
