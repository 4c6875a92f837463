package app.session;

import java.util.Comparator;

import app.model2.ContactListItem;

/**
 * Orders contacts by version in ascending order.
 */
public class IndexComparator implements Comparator {

    public int compare(ContactListItem a, ContactListItem b){
        return Integer.valueOf(a.version).compareTo(Integer.valueOf(b.version));
    }

    @Override
    public int compare(Object object, Object object1) {
        return compare((ContactListItem)object, (ContactListItem)object1);
    }

}
