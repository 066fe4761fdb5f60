package app.com.ems.model;

/**
 * Wraps a single PushStatusResultItem in its item field.
 */
public class PushStatus {
    public PushStatusResultItem item;
}
