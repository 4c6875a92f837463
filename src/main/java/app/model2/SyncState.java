/*
 * Holds a sync run's timing, label, tag and enabled and dirty flags, with a copy method that
 * transfers every field.
 */
package app.model2;

public class SyncState {
    private long startTime;
    private long endTime;
    private long duration;
    /**
     * New states start enabled and clean, with empty label and tag and all times at 0.
     */
    private boolean enabled = true;
    private String label = "";
    private String tag = "";
    private boolean dirty = false;

    /**
     * Copies all seven fields; the label and tag strings are shared, which is harmless because
     * Java strings cannot be changed.
     */
    public SyncState copy() {
        SyncState syncState = new SyncState();
        syncState.setLabel(label);
        syncState.setEnabled(enabled);
        syncState.setDirty(dirty);
        syncState.setStartTime(startTime);
        syncState.setEndTime(endTime);
        syncState.setTag(tag);
        syncState.setDuration(duration);
        return syncState;
    }

    public long getDuration() {
        return duration;
    }

    public String getTag() {
        return tag;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getLabel() {
        return label;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
