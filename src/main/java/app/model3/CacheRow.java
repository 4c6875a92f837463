/*
 * Plain holder for one cached row's timestamps, codes, position and label.
 */
package app.model3;

public class CacheRow {

  public long createdAt;
  public long updatedAt;
  public String siteCode;
  public String productCode;
  public int position;
  public String label;
}
