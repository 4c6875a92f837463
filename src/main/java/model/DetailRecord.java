/*
 * Mutable record holding a label, an untyped entry list and several numeric fields, filled through
 * setters. Each field keeps its Java default (null, 0 or 0.0) until it is set.
 */
package model;

import java.util.ArrayList;

public class DetailRecord {
    private String label;
    /**
     * This is a raw ArrayList, so the element type is not checked. setEntries stores the caller's
     * list reference, so later changes the caller makes to that list show through getEntries.
     */
    private ArrayList entries;
    private int sequence;
    private int priority;
    private int offset;
    private int limit;
    private double weight;
    private String note;

    public int getLimit() {
        return limit;
    }

    public ArrayList getEntries() {
        return entries;
    }

    public int getPriority() {
        return priority;
    }

    public String getLabel() {
        return label;
    }

    public double getWeight() {
        return weight;
    }

    public void setOffset(int offset){
        this.offset = offset;
    }

    public void setLimit(int limit){
        this.limit = limit;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setEntries(ArrayList entries){
        this.entries = entries;
    }

    public void setNote(String note){
        this.note = note;
    }

    public void setPriority(int priority){
        this.priority = priority;
    }

    public void setLabel(String label){
        this.label = label;
    }

    public void setWeight(double weight){
        this.weight = weight;
    }
}
