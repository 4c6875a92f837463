/*
 * Plain holder pairing a raw list of items with a hasMore flag.
 */
package app.site;

import java.util.ArrayList;

public class SiteListResult {
    public boolean hasMore;
    public ArrayList items;
}
