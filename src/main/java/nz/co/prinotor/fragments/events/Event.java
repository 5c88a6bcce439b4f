/*
 * Holds one event parsed from a JSON object and exposes its fields as strings. parseJson reads
 * each key with optString and splits the raw start and end values into date and time parts. It
 * then resolves the event type id to a name through a DatabaseManager lookup before calling the
 * constructor.
 */
package nz.co.prinotor.fragments.events;

import com.valnetia.appdatabase.DatabaseManager;

import java.text.SimpleDateFormat;

import nz.co.prinotor.fragments.newsfeed.Entity;
import nz.co.prinotor.managed.EventType;

import org.json.JSONObject;

public class Event extends Entity {
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy-mm-dd hh:mm:ss");

    private String eventId;
    private String created;
    private String featured;
    private String title;
    private String description;
    private String dateStart;
    private String timeStart;
    private String dateEnd;
    private String timeEnd;
    private String image;
    private String imageThumb;
    private String locationName;
    private String locationAddress;
    private String ticketURL;
    private String price;
    private String type;
    private String email;

    /**
     * Stores each value as given with no checks; the cleanup of the image path, dates and type
     * name is done in parseJson before construction.
     */
    public Event(String eventId, String created, String featured, String title,
                 String description, String dateStart, String timeStart, String dateEnd, String timeEnd,
                 String image, String imageThumb, String locationName,
                 String locationAddress, String ticketURL, String price, String type,
                 String email) {
        super();
        this.eventId = eventId;
        this.created = created;
        this.featured = featured;
        this.title = title;
        this.description = description;
        this.dateStart = dateStart;
        this.timeStart = timeStart;
        this.dateEnd = dateEnd;
        this.timeEnd = timeEnd;
        this.image = image;
        this.imageThumb = imageThumb;
        this.locationName = locationName;
        this.locationAddress = locationAddress;
        this.ticketURL = ticketURL;
        this.price = price;
        this.type = type;
        this.email = email;

    }

    public String getEventId() {
        return eventId;
    }

    public String getCreated() {
        return created;
    }

    public String getFeatured() {
        return featured;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDateStart() {
        return dateStart;
    }

    public String getTimeStart() {
        return timeStart;
    }

    public String getTimeEnd() {
        return timeEnd;
    }

    public String getImage() {
        return image;
    }

    public String getImageThumb() {
        return imageThumb;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLocationAddress() {
        return locationAddress;
    }

    public String getTicketURL() {
        return ticketURL;
    }

    public String getPrice() {
        // Strips one leading dollar sign and stores the result back, so "$15" becomes "15" and
        // later calls return "15" too.
        if(price.startsWith("$")){
            price = price.substring(1);
        }
        return price;
    }

    public String getType() {
        return type;
    }

    public String getEmail() {
        return email;
    }

    public static Event parseJson(JSONObject eventJSON) {
        // optString returns an empty string for a missing key, so each field read this way is
        // non-null even when the JSON lacks it.
        String eventId = eventJSON.optString("ID");
        String created = eventJSON.optString("Created");
        String featured = eventJSON.optString("Featured");
        String title = eventJSON.optString("Title");
        String description = eventJSON.optString("Content");
        // Backslashes are removed, e.g. "img\/a.jpg" becomes "img/a.jpg"; the thumbnail uses this
        // same path.
        String image = eventJSON.optString("ImageURL").replace("\\", "");
        String imageThumb = image;
        String locationName = eventJSON.optString("LocationName");
        String locationAddress = eventJSON.optString("LocationAddress");
        String ticketURL = eventJSON.optString("AbsoluteLink");
        String price = eventJSON.optString("Price");
        String email = eventJSON.optString("Email");

        String fullStart = eventJSON.optString("StartTimeRaw");
        String fullEnd = eventJSON.optString("EndTimeRaw");
        String[] dateAndTime;
        // StartTimeRaw and EndTimeRaw hold a date and a time separated by a space. Without a
        // space (or without the value) the time is left empty.
        dateAndTime = fullStart.split(" ");

        // For "A B" the date is "A" and the time is "B"; an empty raw value gives an empty date as
        // well, since splitting "" yields one empty element.
        String dateStart = dateAndTime[0];
        String timeStart = dateAndTime.length > 1 ? dateAndTime[1] : "";

        dateAndTime = fullEnd.split(" ");

        String dateEnd = dateAndTime[0];
        String timeEnd = dateAndTime.length > 1 ? dateAndTime[1] : "";

        String typeId = eventJSON.optString("EventTypeID");
        // The first EventType whose typeId matches is used; with no match, the name falls back to
        // the fixed placeholder string.
        EventType etype = DatabaseManager.getInstance().getFirstMatching("typeId", typeId, EventType.class);
        String typeName = (etype == null) ? "Unkown" : etype.name;

        return new Event(eventId, created, featured, title, description,
                dateStart, timeStart, dateEnd, timeEnd, image, imageThumb,
                locationName, locationAddress, ticketURL, price, typeName, email);
    }
}
