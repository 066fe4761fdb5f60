package app.com.ems.model;

/**
 * Holds resultCode, resultMsg, page and totalPage, all as strings.
 */
public class NoticeResultItem {
    public String resultCode;
    public String resultMsg;
    public String page;
    public String totalPage;
}
