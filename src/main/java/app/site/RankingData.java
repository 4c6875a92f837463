/*
 * Holds a competitor site's road type and four ScoreEntry scores. New instances name each score by
 * its attribute key, and the copy constructor gives independent score objects.
 */
package app.site;

/**
 * Ranking of a competitor site: road type and four scores, with the time of the newest change.
 */
public class RankingData {
    public String roadType = "";
    public ScoreEntry visibility = new ScoreEntry();
    public ScoreEntry accessibility = new ScoreEntry();
    public ScoreEntry trafficFlow = new ScoreEntry();
    public ScoreEntry buyingArea = new ScoreEntry();
    public long timestamp;

    public RankingData() {
        visibility.name = "Visibility_Score_No";
        accessibility.name = "Accessibility_Score_No";
        trafficFlow.name = "Traffic_flow_score_No";
        buyingArea.name = "Buying_Area_Score_No";
    }

    public RankingData(RankingData other) {
        roadType = other.roadType;
        // New ScoreEntry copies mean that editing a copy's scores leaves the original untouched.
        // The other fields are strings and a long.
        visibility = new ScoreEntry(other.visibility);
        accessibility = new ScoreEntry(other.accessibility);
        trafficFlow = new ScoreEntry(other.trafficFlow);
        buyingArea = new ScoreEntry(other.buyingArea);
        timestamp = other.timestamp;
    }
}
