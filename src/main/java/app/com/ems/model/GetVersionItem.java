package app.com.ems.model;

/**
 * Every field is a String, including the show_update_contents flag.
 */
public class GetVersionItem {

    public String market_app_ver;
    public String market_url;                 // 마켓 URL
    public String show_update_contents;       // 업데이트 상세내용 표시 유무
    public String show_update_text;           // 업데이트 상세내용
}
