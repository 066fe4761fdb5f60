package app.com.ems.model;

/**
 * Wraps a single MainPopupItem in its item field.
 */
public class MainPopup {
    public MainPopupItem item;
}
