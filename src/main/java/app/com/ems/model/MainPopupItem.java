package app.com.ems.model;

/**
 * Holds result fields plus idx, title, landing and content strings.
 */
public class MainPopupItem {
    public String resultCode;
    public String resultMsg;
    public String idx;
    public String title;
    public String landing;
    public String content;
}
