package app.com.ems.model;

/**
 * Holds a code, a message and one nested GetVersionItem.
 */
public class GetVersion {

    public String code;
    public String message;
    public GetVersionItem item;

}
