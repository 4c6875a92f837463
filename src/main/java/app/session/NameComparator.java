/*
 * Orders Contact objects by the natural String order of their email through a raw Comparator that
 * casts both arguments to Contact.
 */
package app.session;

import java.util.Comparator;

import app.model2.Contact;

public class NameComparator implements Comparator {

    public int compare(Contact a, Contact b){
        return a.getEmail().compareTo(b.getEmail());
    }

    @Override
    public int compare(Object object, Object object1) {
        return compare((Contact)object, (Contact)object1);
    }

}
