package app.com.ems.model;

/**
 * Holds resultCode, resultMsg, title and idx, all as strings.
 */
public class MainEventResultItem {
    public String resultCode;
    public String resultMsg;
    public String title;
    public String idx;
}
