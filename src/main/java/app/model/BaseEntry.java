/*
 * Position and label fields shared by entry types such as ValueEntry.
 */
package app.model;

public abstract class BaseEntry {
    public int position;
    public String label;
}
