package nz.co.prinotor.fragments.businesses.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A child business type, linked to its parent group by groupId. It is Parcelable so it can be
 * passed in a Bundle or Intent, or nested in BusinessTypeParent.
 */
public class BusinessTypeChild implements Parcelable {

    private String typeId;
    private String title;
    private String groupId;


    public BusinessTypeChild(String typeId, String title, String groupId) {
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
     * Allows rehydration/creation of the Parcelable object
     */
    public BusinessTypeChild(Parcel in) {
        // Read order must match writeToParcel exactly: typeId, title, groupId. Reordering either
        // side silently swaps fields.
        typeId = in.readString();
        title = in.readString();
        groupId = in.readString();
    }

    /**
     * Required method for Parcelable implementation
     * @return To show if any special objects are used
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used for serialisation of the entire Parcelable object and it's contents.
     * This method should write out all of the data that we need to be able to read in again.
     * @param outParcel Parcelable to write to
     * @param flags General flags that need to modify how it is written
     */
    @Override
    public void writeToParcel(Parcel outParcel, int flags) {

        // Keep this order in step with the Parcel constructor.
        outParcel.writeString(typeId);
        outParcel.writeString(title);
        outParcel.writeString(groupId);
    }

    /**
     * Class creator used for expanding Parcelable objects.
     */
    public static final Creator<BusinessTypeChild> CREATOR = new Creator<BusinessTypeChild>() {

        /**
         * Rehydrate the parcelable into a new instance of our Entities.
         * @param in Parcelable to rehydrate
         */
        @Override
        public BusinessTypeChild createFromParcel(Parcel in) {
            return new BusinessTypeChild(in);
        }

        /**
         * Create an array of our Entity of provided size.
         * @param size Size of array to create
         */
        @Override
        public BusinessTypeChild[] newArray(int size) {
            return new BusinessTypeChild[size];
        }
    };
}
