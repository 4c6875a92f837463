package app.track;

import app.model.ValueEntry;
import app.model2.Record;
import sitedata.RankingData;
import sitedata.SiteAttributes;

/**
 * Record holding track segments plus a snapshot of them in cachedSegments.
 */
public class RouteTrack extends Record {
    public String label2;
    public String summary2;
    public ValueEntry meta;
    private SiteAttributes provider;

   TrackRecord[] points = new TrackRecord[0];
    private long startIndex;
    private RankingData config;

    boolean dirty = false;

    TrackRecord[] segments = new TrackRecord[0]
    , cachedSegments = new TrackRecord[0];

    String prefix = "";
    String suffix = "";


    // Returns a copy of the segments with every element cloned, or null if there are none
    public TrackRecord[] copySegments(){
        if(segments != null){
            TrackRecord[] clonedSegments = new TrackRecord[segments.length];
            for (int i = 0; i < segments.length; i++) {
                clonedSegments[i] = segments[i].clone();
            }
            return clonedSegments;
        }

        return null;
    }

    public TrackRecord[] getSegments(){
        return segments;
    }

    public long getStartIndex() {
        return startIndex;
    }

    public RankingData getConfig() {
        return config;
    }

    public SiteAttributes getProvider() {
        return provider;
    }


    /**
     * A value of -1 means the count has not been set.
     */
    long count = -1;

    public void setCount(long count){
        this.count = count;
    }

    /**
     * With setCache true, the snapshot is a deep copy taken now, so later edits to temp do not
     * reach cachedSegments.
     */
    public void setSegments(TrackRecord[] temp, boolean setCache){
        segments = temp;
        if(setCache){
            cachedSegments = copySegments();
        }
    }

    public void setStartIndex(long temp){
        startIndex = temp;
    }

    public void setConfig(RankingData temp){
        config  = temp;
    }

    public void setProvider(SiteAttributes temp){
        provider = temp;
    }

}
