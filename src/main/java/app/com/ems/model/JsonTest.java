package app.com.ems.model;

/**
 * Holds four strings: error, error_info, object_or_array and validate.
 */
public class JsonTest {

    public String error;
    public String error_info;
    public String object_or_array;
    public String validate;

}
