package app.resources;

public abstract class ResourceIds
{
    // Raw resource id from the generated R class
    public static final int resourceId ;

    static {
        // The value is fixed at build time and must be kept in step with the generated resource
        // table, or the id will point at a different resource.
        resourceId = 2131820596 ;
    }
}
