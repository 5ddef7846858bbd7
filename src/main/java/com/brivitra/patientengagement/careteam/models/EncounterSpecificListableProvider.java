/*
 * Adds a provider's featured flag, feature priority, presence flag and RTLS flag to an encounter
 * provider, and builds the comparators that sort a provider list. Each of the four sort options in
 * getSortOptions puts featured providers first through compareFeaturePriority. Each then falls
 * back to its own keys, usually ending with the name. The Parcel format extends the base class
 * format by appending four values after the base fields.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;
import android.os.Parcel;

import com.brivitra.patientengagement.careteam.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * Encounter-specific provider that can be listed and sorted
 */
public class EncounterSpecificListableProvider extends EncounterSpecificProviderBase implements IListableProvider
{
	@SerializedName("IsFeatured") private final boolean isFeatured;
	@SerializedName("FeaturePriority") private final int featurePriority;
	@SerializedName("IsThereNow") private final boolean isThereNow;
	@SerializedName("WasAddedViaRTLS") private final boolean wasAddedViaRtls;

	/**
	 * Builds four options in a fixed order: recency, name, role and most recently visited. Each
	 * pairs a menu id and a localized label with its comparator. The comparators capture context,
	 * so the role sort resolves role text with the Context passed here.
	 */
	@Override
	public ArrayList<ProviderListManager.SortOption> getSortOptions(final Context context)
	{
		ArrayList<ProviderListManager.SortOption> options = new ArrayList<>();

		// Most Recent
		Comparator<IListableProvider> comparator = new Comparator<IListableProvider>() {
			@Override
			public int compare(IListableProvider lhs, IListableProvider rhs) {
				return compareProviders(lhs, rhs);
			}

			public int compareProviders(IListableProvider lhs, IListableProvider rhs) {
				// Only pairs in which both items are this class get ordered; any other pairing
				// returns 0 and is treated as equal.
				if(lhs instanceof EncounterSpecificListableProvider
						&& rhs instanceof EncounterSpecificListableProvider)
				{
					EncounterSpecificListableProvider lhsELP = (EncounterSpecificListableProvider) lhs;
					EncounterSpecificListableProvider rhsELP = (EncounterSpecificListableProvider) rhs;

					int temp = lhsELP.compareFeaturePriority(rhsELP);
					if(temp != 0)
					{
						return temp;
					}

					// in current before not in current
					if(lhsELP.isCurrent() && !rhsELP.isCurrent())
					{
						return -1;
					}
					else if(!lhsELP.isCurrent() && rhsELP.isCurrent())
					{
						return 1;
					}

					// A null start instant becomes the earliest possible Date. Since the
					// comparison below is reversed, providers without a date sort after those with
					// one.
					Date lhsDate = lhsELP.getStartInstant() != null ? lhsELP.getStartInstant() : new Date(Long.MIN_VALUE);
					Date rhsDate = rhsELP.getStartInstant() != null ? rhsELP.getStartInstant() : new Date(Long.MIN_VALUE);
					// rhs is compared against lhs to get newest first. For example, lhs starting
					// in March and rhs in January gives a negative result, so lhs comes first.
					temp = rhsDate.compareTo(lhsDate);
					if(temp != 0)
					{
						return temp;
					}

					// Secondary - Alphabetical
					return lhsELP.getName().compareTo(rhsELP.getName());
				}
				return 0;
			}
		};
		options.add(new ProviderListManager.SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_recency_item, context.getResources().getString(R.string.wp_care_team_sorting_recency_option), comparator));

		// Name
		comparator = new Comparator<IListableProvider>() {
			@Override
			public int compare(IListableProvider lhs, IListableProvider rhs) {
				return compareProviders(lhs, rhs);
			}

			public int compareProviders(IListableProvider lhs, IListableProvider rhs) {
				if(lhs instanceof EncounterSpecificListableProvider
						&& rhs instanceof EncounterSpecificListableProvider)
				{
					EncounterSpecificListableProvider lhsELP = (EncounterSpecificListableProvider) lhs;
					EncounterSpecificListableProvider rhsELP = (EncounterSpecificListableProvider) rhs;

					int temp = lhsELP.compareFeaturePriority(rhsELP);
					if(temp != 0)
					{
						return temp;
					}

					return lhsELP.getName().compareTo(rhsELP.getName());
				}
				return 0;
			}
		};
		options.add(new ProviderListManager.SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_name_item, context.getResources().getString(R.string.wp_care_team_sorting_name_option), comparator));

		// Role
		comparator = new Comparator<IListableProvider>() {
			@Override
			public int compare(IListableProvider lhs, IListableProvider rhs) {
				return compareProviders(lhs, rhs);
			}

			public int compareProviders(IListableProvider lhs, IListableProvider rhs) {
				if(lhs instanceof EncounterSpecificListableProvider
						&& rhs instanceof EncounterSpecificListableProvider)
				{
					EncounterSpecificListableProvider lhsELP = (EncounterSpecificListableProvider) lhs;
					EncounterSpecificListableProvider rhsELP = (EncounterSpecificListableProvider) rhs;

					int temp = lhsELP.compareFeaturePriority(rhsELP);
					if(temp != 0)
					{
						return temp;
					}

					// Roles text is compared as plain strings, case-sensitively. A provider whose
					// roles text is empty sorts ahead of any provider with roles text.
					temp = lhsELP.getRolesText(context).compareTo(rhsELP.getRolesText(context));
					if(temp != 0)
					{
						return temp;
					}

					// Secondary - Alphabetical
					return lhsELP.getName().compareTo(rhsELP.getName());
				}
				return 0;
			}
		};
		options.add(new ProviderListManager.SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_role_item, context.getResources().getString(R.string.wp_care_team_sorting_role_option), comparator));

		// Most Recently visited
		comparator = new Comparator<IListableProvider>() {
			@Override
			public int compare(IListableProvider lhs, IListableProvider rhs) {
				return compareProviders(lhs, rhs);
			}

			public int compareProviders(IListableProvider lhs, IListableProvider rhs) {
				if(lhs instanceof EncounterSpecificListableProvider
						&& rhs instanceof EncounterSpecificListableProvider)
				{
					EncounterSpecificListableProvider lhsELP = (EncounterSpecificListableProvider) lhs;
					EncounterSpecificListableProvider rhsELP = (EncounterSpecificListableProvider) rhs;

					int temp = lhsELP.compareFeaturePriority(rhsELP);
					if(temp != 0)
					{
						return temp;
					}

					// Same newest-first scheme as the recency sort, keyed on the last time in the
					// room. Providers never in the room, with a null value, fall to the end of
					// their group.
					Date lhsDate = lhsELP.getLastInRoom() != null ? lhsELP.getLastInRoom() : new Date(Long.MIN_VALUE);
					Date rhsDate = rhsELP.getLastInRoom() != null ? rhsELP.getLastInRoom() : new Date(Long.MIN_VALUE);
					temp = rhsDate.compareTo(lhsDate);
					if(temp != 0)
					{
						return temp;
					}

					// Secondary - Alphabetical
					return lhsELP.getName().compareTo(rhsELP.getName());
				}
				return 0;
			}
		};
		options.add(new ProviderListManager.SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item, context.getResources().getString(R.string.wp_care_team_sorting_most_recently_visited_option), comparator));

		return options;
	}

	public boolean isFeatured()
	{
		return isFeatured;
	}

	boolean isThereNow()
	{
		return isThereNow;
	}

	boolean wasAddedViaRtls()
	{
		return wasAddedViaRtls;
	}

	/**
	 * Returns a negative value when this provider should come first. Both featured: the lower
	 * priority comes first, so priorities 1 and 3 give 1 - 3 = -2. Only one featured: that one
	 * comes first. Neither featured: 0, leaving the order to the caller's later keys.
	 */
	private int compareFeaturePriority(EncounterSpecificListableProvider rhs)
	{
		if(isFeatured && rhs.isFeatured)
		{
			// lowest first, highest last
			return this.featurePriority - rhs.featurePriority;
		}
		else if(isFeatured)
		{
			// Featured goes before unfeatured
			return -1;
		}
		else if(rhs.isFeatured)
		{
			// Unfeatured goes after featured
			return 1;
		}
		else
		{
			// No relative ordering if both are unfeatured
			return 0;
		}
	}

	/**
	 * Reads the four added values after the base fields, in the same order writeToParcel appends
	 * them.
	 */
	EncounterSpecificListableProvider(Parcel in)
	{
		super(in);
		this.isFeatured = in.readByte() != 0;
		this.featurePriority = in.readInt();
		this.isThereNow = in.readByte() != 0;
		this.wasAddedViaRtls = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (isFeatured ? 1 : 0));
		dest.writeInt(featurePriority);
		dest.writeByte((byte) (isThereNow ? 1 : 0));
		dest.writeByte((byte) (wasAddedViaRtls ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcel factory that rebuilds this type through the Parcel constructor.
	 */
	public static final Creator<EncounterSpecificListableProvider> CREATOR = new Creator<EncounterSpecificListableProvider>() {
		@Override
		public EncounterSpecificListableProvider createFromParcel(Parcel in) {
			return new EncounterSpecificListableProvider(in);
		}

		@Override
		public EncounterSpecificListableProvider[] newArray(int size) {
			return new EncounterSpecificListableProvider[size];
		}
	};
}
