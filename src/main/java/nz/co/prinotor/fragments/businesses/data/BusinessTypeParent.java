package nz.co.prinotor.fragments.businesses.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A top-level business type with its list of child types. The children are parcelled as a list
 * inside the parent.
 */
public class BusinessTypeParent implements Parcelable {
    private String typeId;
    private String title;
    private ArrayList<BusinessTypeChild> childTypes;


    public BusinessTypeParent(String typeId, String title, ArrayList<BusinessTypeChild> childTypes) {
        this.typeId = typeId;
        this.title = title;
        this.childTypes = childTypes;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<BusinessTypeChild> getChildTypes() {
        return childTypes;
    }


    /**
     * Allows rehydration/creation of the Parcelable object
     */
    public BusinessTypeParent(Parcel in) {
        typeId = in.readString();
        title = in.readString();
        // readList fills an existing list, so the list must be created first. After unparcelling
        // childTypes is never null.
        childTypes = new ArrayList<BusinessTypeChild>();
        // The child class loader is needed so the parcelled BusinessTypeChild elements can be
        // recreated through their CREATOR.
        in.readList(childTypes, BusinessTypeChild.class.getClassLoader());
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

        // Order must match the Parcel constructor. writeList stores each child through its own
        // writeToParcel.
        outParcel.writeString(typeId);
        outParcel.writeString(title);
        outParcel.writeList(childTypes);
    }

    /**
     * Class creator used for expanding Parcelable objects.
     */
    public static final Creator<BusinessTypeParent> CREATOR = new Creator<BusinessTypeParent>() {

        /**
         * Rehydrate the parcelable into a new instance of our Entities.
         * @param in Parcelable to rehydrate
         */
        @Override
        public BusinessTypeParent createFromParcel(Parcel in) {
            return new BusinessTypeParent(in);
        }

        /**
         * Create an array of our Entity of provided size.
         * @param size Size of array to create
         */
        @Override
        public BusinessTypeParent[] newArray(int size) {
            return new BusinessTypeParent[size];
        }
    };
}
