/*
 * Holds one level-2 group's entries in three lists by status, each null until assigned, plus the
 * inherited counts.
 */
package app.feedback.model;

import java.util.ArrayList;

/**
 * Feedback of one level-2 code, split by status.
 */
public class FeedbackGroup extends FeedbackBase {
    public String itemId;
    public ArrayList<FeedbackEntity> openEntries;
    public ArrayList<FeedbackEntity> retailEntries;
    public ArrayList<FeedbackEntity> closedEntries;
}
