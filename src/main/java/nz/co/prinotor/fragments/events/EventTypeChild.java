/*
 * Carries an event type's id, title and group id so it can be passed between Android components as
 * a Parcelable.
 */
package nz.co.prinotor.fragments.events;

import android.os.Parcel;
import android.os.Parcelable;

public class EventTypeChild implements Parcelable {

	private String typeId;
	private String title;
	private String groupId;
	
	public EventTypeChild(String typeId, String title, String groupId) {
		super();

		this.typeId = typeId;
		this.title = title;
		this.groupId = groupId;
	}

	public String getTypeId() {
		return typeId;
	}

	public String getTitle() {
		return title;
	}

	public String getGroupId() {
		return groupId;
	}

	
	/**
	 * Reads the three strings in the same order writeToParcel writes them; changing one order
	 * without the other mixes up the fields.
	 */
	public EventTypeChild(Parcel in) {
		typeId = in.readString();
		title = in.readString();		
		groupId = in.readString();
	}
	
	@Override
	public int describeContents() {
		// Zero because only strings are written, with no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel outParcel, int flags) {
		outParcel.writeString(typeId);
		outParcel.writeString(title);
		outParcel.writeString(groupId);
				
	}
	
	/**
	 * Parcelable needs this public static CREATOR field to rebuild instances and arrays from a
	 * parcel.
	 */
	public static final Parcelable.Creator<EventTypeChild> CREATOR = new Creator<EventTypeChild>() {

		@Override
		public EventTypeChild createFromParcel(Parcel in) {
			return new EventTypeChild(in);
		}

		@Override
		public EventTypeChild[] newArray(int size) {
			return new EventTypeChild[size];
		}

	};	
}
