/*
 * Holds one comment's text, its sender and its time as a long.
 */
package app.feedback.model;

/**
 * One entry of a feedback's comment history.
 */
public class Comment {
    public String text;
    public String sender;
    public long time;
}
