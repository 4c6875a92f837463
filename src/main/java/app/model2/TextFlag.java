/*
 * Pairs a text with a flag, with an empty, unflagged default and a copy method.
 */
package app.model2;

public class TextFlag {
    private String text;
    private boolean flagged;

    public TextFlag() {
        this.text = "";
        this.flagged = false;
    }

    /**
     * toString on a String returns the same string, so the copy shares its text; a null text makes
     * this call throw.
     */
    public TextFlag copy() {
        return new TextFlag(this.text.toString(), this.flagged);
    }

    public String getText() {
        return this.text;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public TextFlag(String text, boolean flagged) {
        this.text = text;
        this.flagged = flagged;
    }
}
