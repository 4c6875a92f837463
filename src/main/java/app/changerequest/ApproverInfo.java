/*
 * Holds a pair of flags and a text and exposes them under two sets of names: the approval ones
 * and, for a site attribute value, default, selected and value.
 */
package app.changerequest;

public class ApproverInfo {
    private boolean approved;
    private boolean rejected;

    private String comment;

    public String getComment() {
        return comment;
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isRejected() {
        return rejected;
    }


    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public void setRejected(boolean rejected) {
        this.rejected = rejected;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    // The site attribute values: IsDefault, Selected and Value.
    public boolean isDefault() {
        return isApproved();
    }

    public void setDefault(boolean isDefault) {
        setApproved(isDefault);
    }

    public boolean isSelected() {
        return isRejected();
    }

    public void setSelected(boolean selected) {
        setRejected(selected);
    }

    public String getValue() {
        return getComment();
    }

    public void setValue(String value) {
        setComment(value);
    }

}
