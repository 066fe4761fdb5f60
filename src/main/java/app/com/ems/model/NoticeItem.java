package app.com.ems.model;

/**
 * Holds one notice's idx, link, title, content and created strings.
 */
public class NoticeItem {

    public String idx;
    public String link;
    public String title;
    public String content;
    public String created;

}
