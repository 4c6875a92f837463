/*
 * Plain holder for the display settings of a content item: text fields, position numbers and
 * on/off flags, with a constructor that copies each field from another instance.
 */
package app.model4;

public class CultureSettings {

    public String title;
    public String message;
    public String imageUrl;
    public String url;
    public int sortOrder;
    public int position;
    public int level;
    /**
     * Defaults to true, so a new instance starts enabled, while the other flags start false.
     */
    public boolean enabled = true;
    public boolean visible;
    public boolean clickable;
    public boolean dismissible;
    public boolean required;

    /**
     * Copies field by field. The argument must be non-null, and because the fields are strings,
     * ints and booleans, the copy shares no mutable state with the source.
     */
    public CultureSettings(CultureSettings settings) {

        this.title = settings.title;
        this.message = settings.message;
        this.imageUrl = settings.imageUrl;
        this.url = settings.url;
        this.sortOrder = settings.sortOrder;
        this.position = settings.position;
        this.level = settings.level;
        this.enabled = settings.enabled;

        this.visible = settings.visible;
        this.clickable = settings.clickable;
        this.dismissible = settings.dismissible;
        this.required = settings.required;

    }

    public CultureSettings() {

    }
}
