package app.com.ems.model;

/**
 * Holds result fields plus title, clickCnt, content and created, all as strings.
 */
public class NoticeDetailResultItem {
    public String resultCode;
    public String resultMsg;
    public String title;
    public String clickCnt;
    public String content;
    public String created;
}
