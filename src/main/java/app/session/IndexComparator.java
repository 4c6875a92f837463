/*
 * Orders Contact objects by ascending integer version through a raw Comparator; non-Contact
 * arguments throw ClassCastException when cast.
 */
package app.session;

import java.util.Comparator;

import app.model2.Contact;

public class IndexComparator implements Comparator {

    public int compare(Contact a, Contact b){
        return Integer.valueOf(a.version).compareTo(Integer.valueOf(b.version));
    }

    @Override
    public int compare(Object object, Object object1) {
        return compare((Contact)object, (Contact)object1);
    }

}
