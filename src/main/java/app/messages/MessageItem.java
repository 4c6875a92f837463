/*
 * Holds one server message as plain public fields with no behaviour of its own; a parser fills the
 * fields and readers take them directly.
 */
package app.messages;

/**
 * One server message (an entry of GET /Messages) as ResponseParser.parseNotifications fills it:
 * key is the message id, shipTo the site it is for, the dates are epoch milliseconds.
 */
public class MessageItem {
    public String key;
    public String shipTo;
    public String messageBody;
    public String header;
    public String notificationType;
    public String usrAuid;
    public boolean readFlag;
    public long validFrom;
    public long validTo;
    public long fetchedAt;
}
