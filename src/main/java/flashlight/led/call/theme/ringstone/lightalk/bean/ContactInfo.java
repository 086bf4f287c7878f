/*
 * Mutable holder of one contact's id, name, phone numbers and photo. Numbers are only ever
 * appended, so duplicates are kept in insertion order, and the list starts empty rather than null.
 * The number list and the photo have setters but no getters here.
 */
package flashlight.led.call.theme.ringstone.lightalk.bean;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact: id, name, all phone numbers and the photo (loaded when the contact is looked up).
 */
public class ContactInfo {
    private String id;
    private String name;
    private List<String> phoneNumbers = new ArrayList<>();
    private Bitmap photo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addPhoneNumber(String number) {
        phoneNumbers.add(number);
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }
}
