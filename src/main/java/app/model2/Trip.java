/*
 * Holds a named trip as an ordered list of Stop steps plus a raw notes list, with a start time
 * that defaults to 0.
 */
package app.model2;

import java.util.ArrayList;
import java.util.List;

public class Trip {
    protected List steps = new ArrayList();
    protected String name = "";
    protected long startedAt = 0;
    protected ArrayList notes = new ArrayList();

    public void addStep(Stop stop) {
        this.steps.add(stop);
    }

    public ArrayList getNotes() {
        return this.notes;
    }

    /**
     * Returns the live list, so changes a caller makes to it change the trip.
     */
    public List<Stop> getSteps() {
        return this.steps;
    }

    public long getStartedAt() {
        return this.startedAt;
    }

    public String getName() {
        return this.name;
    }

    public void setNotes(ArrayList notes) {
        this.notes = notes;
    }

    public void setSteps(List steps) {
        this.steps = steps;
    }

    public void setStartedAt(long startedAt) {
        this.startedAt = startedAt;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * An index at or past the end is silently ignored; a negative index reaches List.set, which
     * throws.
     */
    public void replaceStep(int index, Stop stop) {
        if (index < this.steps.size()) {
            this.steps.set(index, stop);
        }
    }
}
