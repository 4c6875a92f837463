/*
 * Holds a text note with two Boolean flags and a copy method that makes new Boolean objects for
 * the flags.
 */
package app.model2;

public class Annotation {
    private Boolean flagged;
    private String text;
    private Boolean reviewed;

    /**
     * The flagged value is unboxed, so it must not be null; reviewed may be null and stays null.
     */
    public Annotation(Boolean flagged, String text, Boolean reviewed) {
        this.flagged = new Boolean(flagged.booleanValue());
        this.text = text;
        if (reviewed == null) {
            this.reviewed = null;
        } else {
            this.reviewed = new Boolean(reviewed.booleanValue());
        }
    }

    /**
     * Copies both flags as new Boolean objects and builds the result through the constructor, so
     * the same rule that flagged must not be null applies to the copy.
     */
    public Annotation copy() {
        Boolean currentFlagged = this.flagged;
        String textCopy = null;
        Boolean flaggedCopy = currentFlagged != null ? new Boolean(currentFlagged.booleanValue()) : null;
        String currentText = this.text;
        if (currentText != null) {
            textCopy = currentText.toString();
        }
        Boolean currentReviewed = this.reviewed;
        return new Annotation(flaggedCopy, textCopy, currentReviewed != null ? new Boolean(currentReviewed.booleanValue()) : null);
    }

    public Boolean getReviewed() {
        return this.reviewed;
    }

    public String getText() {
        return this.text;
    }

    public Boolean getFlagged() {
        return this.flagged;
    }

    public void setFlagged(Boolean flagged) {
        this.flagged = flagged;
    }

    public void setReviewed(Boolean reviewed) {
        this.reviewed = reviewed;
    }
}
