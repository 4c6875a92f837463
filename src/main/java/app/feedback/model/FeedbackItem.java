/*
 * The TreeMap sorts its level-2 groups by key; the counts are inherited.
 */
package app.feedback.model;

import java.util.TreeMap;

/**
 * Feedback of one level-1 code, keyed by level-2 code.
 */
public class FeedbackItem extends FeedbackBase {
    public String facilityId;
    public TreeMap<String, FeedbackGroup> items;
}
