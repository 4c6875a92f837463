package app.track;

/**
 * An attachment of a change request listing (ChangeRequestGroup.attachmentRecords); nothing
 * fills it, so it holds no data.
 */
public class AttachmentRecord {
}
