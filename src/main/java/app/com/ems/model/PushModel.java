package app.com.ems.model;

/**
 * One push entry: an int idx, text fields, image and landing URLs, and a read flag.
 */
public class PushModel {

    public int idx;

    public String pushIdx;
    public String date;
    public String title;
    public String type;
    public String content;

    public String imgUrl;
    public String landingUrl;

    public boolean read;
}
