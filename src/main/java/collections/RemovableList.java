/*
 * An AbstractList whose remove(int) and size() are final and forward to the abstract
 * removeElementAt and computeSize that subclasses implement.
 */
package collections;

import java.util.AbstractList;
import java.util.List;

public abstract class RemovableList extends AbstractList implements List {

    protected RemovableList() {
    }

    public abstract Object removeElementAt(int pos);
    public abstract int computeSize();

    @Override
    public final Object remove(int pos) {
        return removeElementAt(pos);
    }

    @Override
    public final int size() {
        return computeSize();
    }
}
