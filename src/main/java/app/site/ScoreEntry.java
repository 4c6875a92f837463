/*
 * A score's name, value and scale top, all strings. The copy constructor copies all three.
 */
package app.site;

/**
 * One ranking score of a competitor site: the attribute name (e.g. "Visibility_Score_No"), its
 * value ("N/A" when not scored) and the top of its scale.
 */
public class ScoreEntry {
    public String name = "";
    public String value = "N/A";
    /**
     * The scale top stays "5" until it is set.
     */
    public String total = "5";

    public ScoreEntry() {
    }

    public ScoreEntry(ScoreEntry other) {
        name = other.name;
        value = other.value;
        total = other.total;
    }
}
