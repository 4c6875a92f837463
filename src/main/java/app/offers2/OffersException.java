/*
 * Checked exception whose message is a key naming the failed offer lookup.
 */
package app.offers2;

public class OffersException extends Exception {
    public OffersException(String message) {
        super(message);
    }
}
