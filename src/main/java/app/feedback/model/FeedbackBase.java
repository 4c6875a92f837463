/*
 * Plain counters that subclasses inherit; nothing here updates them.
 */
package app.feedback.model;

/**
 * Open and closed counts shared by the feedback groups (site, level-1 and level-2 groups).
 */
public class FeedbackBase {
    public int openCount;
    public int closedCount;
}
