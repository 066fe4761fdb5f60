package app.com.ems.model;

/**
 * Wraps a single NoticeDetailResultItem in its item field.
 */
public class NoticeDetail {
    public NoticeDetailResultItem item;
}
