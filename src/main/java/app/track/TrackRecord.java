/*
 * Mutable data node for one track segment: timestamp, title, description, score, start and end
 * values, value and label arrays, a children list and flags. Strings and arrays default to empty
 * values rather than null, except note; the timestamp starts at -1. clone builds a new instance
 * through the copy constructor, and RouteTrack.copySegments relies on this for its per-element
 * copy.
 */
package app.track;

import java.util.LinkedList;

public class TrackRecord {
    String code = "";
    boolean enabled = false;
    boolean flagged = false;
    LinkedList children = new LinkedList();
    double endValue;
    double score;
    double startValue;
    double[] values = new double[0];
    String[] labels = new String[0];
    long timestamp = -1;
    String title = "";
    String description = "";
    String tag = "";
    public String note;

    public TrackRecord(){}

    /**
     * Overrides Object.clone without calling super.clone, so no Cloneable check applies; the copy
     * constructor assigns every field instead.
     */
    @Override
    public TrackRecord clone(){
       return new TrackRecord(this);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public double getScore() {
        return score;
    }

    public double getEndValue() {
        return endValue;
    }

    public double getStartValue() {
        return startValue;
    }

    /**
     * Returns the live array; writes through it change this record and not its clones.
     */
    public String[] getLabels() {
        return labels;
    }

    public double[] getValues() {
        return values;
    }

    /**
     * Returns the live list, which is also shared with any record cloned from this one or cloned
     * into it.
     */
    public LinkedList getChildren() {
        return children;
    }

    public String getNote() {
        return note;
    }


    public boolean isEnabled() {
        return enabled;
    }

    public void setTimestamp(long tmp) {
        timestamp = tmp;
    }

    public void setTitle(String tmp) {
        title = tmp;
    }

    public void setDescription(String tmp){
        description = tmp;
    }

    public void setScore(double tmp) {
        score = tmp;
    }

    public void setEnabled(boolean tmp) {
        enabled = tmp;
    }

    public void setEndValue(double tmp) {
        endValue = tmp;
    }

    public void setStartValue(double tmp) {
        startValue = tmp;
    }

    /**
     * Replacing the list after cloning ends the sharing for this record only.
     */
    public void setChildren(LinkedList tmp) {
        children = tmp;
    }


    // Copies the arrays; the children list is shared with the source
    public TrackRecord(TrackRecord node) {
        timestamp = node.timestamp;
        title = node.title;
        description = node.description;
        score = node.score;
        code = node.code;
        tag = node.tag;
        enabled = node.enabled;
        startValue = node.startValue;
        endValue = node.endValue;
        // A null source array leaves this copy's empty default. For example, a source whose values
        // is null yields a copy with values of length 0.
        if (node.getValues() != null) {
            values = node.getValues().clone();
        }
        if (node.getLabels() != null) {
            labels = node.getLabels().clone();
        }
        note = node.note;
        flagged = node.flagged;
        // Since the list object is the same, adding a child through either record shows up in
        // both.
        children = node.children;
    }
}
