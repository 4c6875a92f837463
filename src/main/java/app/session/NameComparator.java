package app.session;

import java.util.Comparator;

import app.model2.ContactListItem;

/**
 * Orders contacts by email; a null email throws NullPointerException.
 */
public class NameComparator implements Comparator {

    public int compare(ContactListItem a, ContactListItem b){
        return a.getEmail().compareTo(b.getEmail());
    }

    @Override
    public int compare(Object object, Object object1) {
        return compare((ContactListItem)object, (ContactListItem)object1);
    }

}
