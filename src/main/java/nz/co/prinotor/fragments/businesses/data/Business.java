/*
 * Holds one business listing as plain strings and builds it from a server JSON object. parseJson
 * reads each field with optString, so a missing key gives an empty string instead of an exception.
 * It then looks up the business type among locally stored BusinessType records, first by id and
 * then by name. Once built, an instance only exposes getters.
 */
package nz.co.prinotor.fragments.businesses.data;

import com.valnetia.appdatabase.DatabaseManager;

import nz.co.prinotor.fragments.newsfeed.Entity;
import nz.co.prinotor.managed.BusinessType;

import org.json.JSONObject;

public class Business extends Entity {
    private String businessId;
    private String memberName;
    private String created;
    private String featured;
    private String title;
    private String description;
    private String image;
    private String imageThumb;
    private String address;
    private String website;
    private String email;
    private String phone;
    /**
     * Coordinates are kept exactly as the server sent them; they are not parsed, so callers must
     * parse them and handle an empty string.
     */
    private String lat;
    private String lon;
    private String type;
    /**
     * Never comes from JSON; parseJson always sets it to a fixed text.
     */
    private String distance;

    public Business(String businessId, String memberName, String created, String featured,
                    String title, String description, String image, String imageThumb,
                    String address, String website, String email, String phone, String lat,
                    String lon, String type, String distance) {
        this.businessId = businessId;
        this.memberName = memberName;
        this.created = created;
        this.featured = featured;
        this.title = title;
        this.description = description;
        this.image = image;
        this.imageThumb = imageThumb;
        this.address = address;
        this.website = website;
        this.email = email;
        this.phone = phone;
        this.lat = lat;
        this.lon = lon;
        this.type = type;
        this.distance = distance;
    }

    public String getBusinessId() {
        return businessId;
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

    public String getImage() {
        return image;
    }

    public String getImageThumb() {
        return imageThumb;
    }

    public String getAddress() {
        return address;
    }

    public String getWebsite() {
        return website;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String getType() {
        return type;
    }

    public String getDistance() {
        return distance;
    }


    /**
     * Builds a Business from one element of a server "objects" array. Every field except type goes
     * through optString, so those getters never return null. Resolving the type costs up to two
     * database lookups per call.
     */
    public static Business parseJson(JSONObject businessJSON) {
        String businessId;
        String created;
        String featured;
        String title;
        String description;
        String address;
        String website;
        String email;
        String phone;
        String memberName;
        String lat;
        String lon;
        String image;
        String imageThumb;
        String distance;
        String type; // name of the business type

        businessId = businessJSON.optString("ID");
        created = businessJSON.optString("Created");
        featured = businessJSON.optString("Featured");
        title = businessJSON.optString("Title");
        description = businessJSON.optString("Content");
        address = businessJSON.optString("Address");
        website = businessJSON.optString("Website");
        email = businessJSON.optString("Email");
        phone = businessJSON.optString("Phone");
        memberName = businessJSON.optString("Member");
        lat = businessJSON.optString("lat");
        lon = businessJSON.optString("lng");
        image = businessJSON.optString("Image");
        // Reads the same "Image" key as image, so both fields end up holding the same value.
        imageThumb = businessJSON.optString("Image");
        distance = "no distance in view singles";

        // The business type may be given either as its id or as its name
        String typeId = businessJSON.optString("BusinessType");
        // The raw value is first matched against typeId. If that finds nothing, the same value is
        // matched against name. For example, a value equal to some record's name but to no
        // record's typeId is found by the second lookup.
        BusinessType businessType = DatabaseManager.getInstance().getFirstMatching("typeId", typeId, BusinessType.class);
        if(businessType == null){
            businessType = DatabaseManager.getInstance().getFirstMatching("name", typeId, BusinessType.class);
        }
        // type is null when neither lookup finds a record, so getType is the one getter whose
        // callers must allow null.
        type = businessType == null ? null : businessType.name;
        

        return new Business(businessId, memberName, created, featured, title, description, image,
                imageThumb, address, website, email, phone, lat, lon, type, distance);
    }
}
