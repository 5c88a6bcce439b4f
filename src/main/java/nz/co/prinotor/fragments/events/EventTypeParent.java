/*
 * Holds one parent event type, made of an id, a title and its list of EventTypeChild entries, and
 * lets Android pass it between components as a Parcelable. writeToParcel writes the id, then the
 * title, then the child list, and the Parcel constructor reads them back in that same order.
 */
package nz.co.prinotor.fragments.events;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EventTypeParent implements Parcelable {
    private String typeId;
    private String title;
    private ArrayList<EventTypeChild> childTypes;

    public EventTypeParent(String typeId, String title, ArrayList<EventTypeChild> childTypes){
        this.typeId = typeId;
        this.title = title;
        this.childTypes = childTypes;
    }

    public String getTypeId(){
        return typeId;
    }

    public String getTitle(){
        return title;
    }

    public ArrayList<EventTypeChild> getChildTypes(){
        return childTypes;
    }

    /**
     * The read order must match writeToParcel exactly, since a Parcel carries values by position,
     * not by name.
     */
    public EventTypeParent(Parcel in) {
        typeId = in.readString();
        title = in.readString();
        childTypes = new ArrayList<EventTypeChild>();
        // The class loader is needed so readList can rebuild EventTypeChild objects rather than
        // fail on an unknown class.
        in.readList(childTypes, EventTypeChild.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.typeId);
        out.writeString(this.title);
        // writeList writes each element with writeValue, so every EventTypeChild must be a type
        // Parcel can write.
        out.writeList(childTypes);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<EventTypeParent> CREATOR = new Parcelable.Creator<EventTypeParent>(){

        @Override
        public EventTypeParent createFromParcel(Parcel source) {
            return new EventTypeParent(source);
        }

        @Override
        public EventTypeParent[] newArray(int size) {
            return new EventTypeParent[size];
        }
    };
}
