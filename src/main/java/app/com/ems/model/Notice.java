package app.com.ems.model;

import java.util.ArrayList;

/**
 * Holds a code, a message, page totals as strings and a list of NoticeItem.
 */
public class Notice {

    public String code;
    public String message;
    public String total;
    public String total_pages;
    public ArrayList<NoticeItem> item;

}
