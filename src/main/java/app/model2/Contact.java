/*
 * Holds a contact (email, phone, flags, level, parent id) with a list of Annotation entries. There
 * are two ways to copy one: the copy constructor shares the Annotation objects, while copy()
 * builds new ones. Phone is never null because every write goes through setPhone.
 */
package app.model2;

import java.util.ArrayList;
import java.util.Iterator;

public class Contact {
    private Boolean active;
    /**
     * Raw list expected to hold Annotation objects; copy() casts each element to Annotation.
     */
    private ArrayList entries;
    private String email;
    /**
     * Starts as false rather than null; the copy constructor and copy() keep whatever value the
     * source holds, including null.
     */
    private Boolean optedOut = new Boolean(false);
    private String parentId;
    private String phone;
    private Boolean primary;
    private int level;
    /**
     * Public and not set by the five-argument constructor, so it stays 0 until assigned; both copy
     * paths carry it over.
     */
    public int version;

    /**
     * Shallow copy: the entry list is new but holds the same Annotation objects, so changing an
     * entry is seen by both contacts. A null email makes new String throw.
     */
    public Contact(Contact contact) {
        this.email = new String(contact.getEmail());
        this.active = contact.getActive();
        this.phone = new String(contact.getPhone());
        this.level = contact.getLevel();
        this.parentId = contact.getParentId();
        this.primary = contact.isPrimary();
        this.entries = new ArrayList(contact.getEntries());
        this.version = contact.version;
        this.optedOut = contact.optedOut;
    }

    public void addEntry(Annotation annotation) {
        this.entries.add(annotation);
    }

    public String getParentId() {
        return this.parentId;
    }

    /**
     * Deep copy: every Annotation is copied and each Boolean is a new object. primary and optedOut
     * are set after construction because the constructor sets primary to null and does not take
     * optedOut.
     */
    public Contact copy() {
        String currentEmail = this.email;
        Boolean primaryCopy = null;
        String emailCopy = currentEmail != null ? currentEmail.toString() : null;
        Boolean currentActive = this.active;
        Boolean activeCopy = currentActive != null ? new Boolean(currentActive.booleanValue()) : null;
        Boolean currentPrimary = this.primary;
        if (currentPrimary != null) {
            primaryCopy = new Boolean(currentPrimary.booleanValue());
        }
        Boolean currentOptedOut = this.optedOut;
        Boolean optedOutCopy = null;
        if (currentOptedOut != null) {
            optedOutCopy = new Boolean(currentOptedOut.booleanValue());
        }
        // phone can be read with toString safely because setPhone never stores null.
        Contact contact = new Contact(this.parentId, emailCopy, activeCopy, this.phone.toString(), this.level);
        contact.setPrimary(primaryCopy);
        contact.setOptedOut(optedOutCopy);
        ArrayList entriesCopy = new ArrayList();
        Iterator it = this.entries.iterator();
        while (it.hasNext()) {
            entriesCopy.add(((Annotation) it.next()).copy());
        }
        contact.setEntries(entriesCopy);
        contact.version = this.version;
        return contact;
    }

    public Boolean isPrimary() {
        return this.primary;
    }

    public String getEmail() {
        return this.email;
    }

    public ArrayList<Annotation> getEntries() {
        return this.entries;
    }

    public String getPhone() {
        return this.phone;
    }

    public int getLevel() {
        return this.level;
    }

    public Boolean getOptedOut() {
        return this.optedOut;
    }

    public Boolean getActive() {
        return this.active;
    }

    public void setPrimary(Boolean primary) {
        this.primary = primary;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setEntries(ArrayList entries) {
        this.entries = entries;
    }

    // a missing phone is stored as an empty string
    public void setPhone(String phone) {
        if (phone == null) {
            phone = "";
        }
        this.phone = phone;
    }

    public void setOptedOut(Boolean optedOut) {
        this.optedOut = optedOut;
    }

    /**
     * primary starts null, entries start empty, optedOut keeps its false default and version stays
     * 0.
     */
    public Contact(String parentId, String email, Boolean active, String phone, int level) {
        this.parentId = parentId;
        this.email = email;
        this.active = active;
        setPhone(phone);
        this.level = level;
        this.primary = null;
        this.entries = new ArrayList();
    }
}
