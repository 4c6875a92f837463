/*
 * Holds a numbered stop with an ordered list of Address objects, and can compare stops by id alone
 * or by id and addresses together. copy() copies each address, so changing the copy never touches
 * the original.
 */
package app.model2;

import java.util.ArrayList;
import java.util.Iterator;

public class Stop {
    private int id = 0;
    /**
     * Raw list that is expected to hold Address objects; copy() and equals cast each element to
     * Address.
     */
    private ArrayList addresses = new ArrayList();

    public void addAddress(Address address) {
        this.addresses.add(address);
    }

    /**
     * Compares ids only and ignores addresses, unlike equals.
     */
    public boolean matchesId(Stop stop) {
        return this.id == stop.id;
    }

    /**
     * Keeps the id and copies every address through Address.copy into a new list.
     */
    public Stop copy() {
        Stop stop = new Stop();
        stop.setId(this.id);
        ArrayList addressesCopy = new ArrayList();
        Iterator it = this.addresses.iterator();
        while (it.hasNext()) {
            addressesCopy.add(((Address) it.next()).copy());
        }
        stop.setAddresses(addressesCopy);
        return stop;
    }

    public int getId() {
        return this.id;
    }

    public ArrayList getAddresses() {
        return this.addresses;
    }

    // stops only match when they share the id and hold at least one address, all equal in order
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Stop)) {
            return false;
        }
        Stop stop = (Stop) obj;
        // The size check comes first, so the loop below can index both lists at the same positions
        // without going out of range.
        if (this.id != stop.id || getAddresses().size() != stop.getAddresses().size()) {
            return false;
        }
        boolean matched = false;
        for (int i = 0; i < getAddresses().size(); i++) {
            if (!((Address) getAddresses().get(i)).equals(stop.getAddresses().get(i))) {
                return false;
            }
            matched = true;
        }
        return matched;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAddresses(ArrayList addresses) {
        this.addresses = addresses;
    }
}
