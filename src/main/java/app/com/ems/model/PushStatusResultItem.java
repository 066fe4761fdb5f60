package app.com.ems.model;

/**
 * Holds resultCode, resultMsg and the pushYn flag as strings.
 */
public class PushStatusResultItem {
    public String resultCode;
    public String resultMsg;
    public String pushYn;
}
