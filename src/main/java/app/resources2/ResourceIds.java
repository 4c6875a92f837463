/*
 * Exposes a single resource identifier constant, set in a static initializer.
 */
package app.resources2;

public abstract class ResourceIds {
  public static final int resourceId;

  static {
    resourceId = 2131887296;
  }

  public ResourceIds() {
  }
}
