/*
 * Plain holder of boolean flags, all false until set; code that reads the permission bits sets
 * each flag, and the message builder reads them.
 */
package app.model;

/**
 * Which kinds of access a user has or lacks, worked out from the permission bits, to build the
 * permission request message.
 */
public class PermissionFlags {
    public boolean viewing;
    public boolean reporting;
    public boolean comp;
    public boolean pumpViewing;
    public boolean pumpReporting;
    public boolean rsop;
    public boolean nsip;
    // Stock and deliveries, and site events (VMIFE) rights.
    public boolean vmifeStockReadDeliver;
    public boolean vmifeSiteEvent;
}
