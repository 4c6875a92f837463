package app.changerequest;

/**
 * An item of a change request listing (ChangeRequestGroup's item arrays); the site attribute
 * responses fill none, so it holds no data.
 */
public class ChangeRequestItem {
}
