package app.com.ems.common;

/**
 * Rest 통신시 URL 설정
 */

public class BasicApi {

    public static final String BASIC_URL = "https://videos.example/wp-json/wp/v2";


    public static final String MAIN_LIST = "/main"; //메인
    public static final String SIDECATEGORY_LIST = "menus";



    public static final String GET_VERSION =  "/gs_version_check.json";// 버전체크
    public static final String PUSH_STATUS =  "/gs_push_info.json";// 푸시 상태
    public static final String PUSH_CHECK =  "/gs_push_process.json";// pushb pushd pushi체크


    public static final String PUSH_LOG = "/gs_fcm_process.json"; //푸시 적용시 로그 확인

    public static final String LOG_IN = "/gs_login.json";//로그인
    public static final String REGIST = "/gs_member_process.json";//회원가입

    public static final String DEVICE_INFO = "/gs_device_info.json";//디바이스 등록

    public static final String VIDEO_LIST = "/gs_alliance_movie.json";//사용안함
    public static final String VIDEO_LOG = "/gs_alliance_movie_process.json";//사용안함

    public static final String  DETAIL_LIST = "/video";//1개만
    public static final String  DETAIL_REPLY_LIST = "/comments/post/";//뒤에 넘버


    public static final String NEWS_LIST = "/gs_alliance_news.json";//사용안함
    public static final String NEWS_LOG = "/gs_alliance_news_process.json";//사용안함

    public static final String SHOP_LIST = "/gs_alliance_shop.json";//사용안함
    public static final String SHOP_LOG = "/gs_alliance_shop_process.json";//사용안함



    public static final String MY_TICKET_LIST = "/gs_myticket.json";//사용안함
    public static final String MY_TICKET_INFO = "/gs_myticket_info.json";//사용안함

    public static final String NOTICE_LIST = "/gs_notice.json";//공지사항
    public static final String NOTICE_DETAIL = "/gs_notice_info.json";
    public static final String NOTICE_LOG = "/gs_notice_process.json";



    public static final String MAIN_BANNER_LIST = "/banner";//사용안함
    public static final String MAIN_BANNER_LOG = "/gs_main_banner_process.json";//사용안함


    public static final String MAIN_EVENT_INFO = "/gs_main_event_info.json"; //이벤트정보
    public static final String MAIN_EVENT_LOG = "/gs_main_event_process.json"; //이벤트 로그
    public static final String MAIN_EVENT_CONTENTS_INFO = "/gs_main_event_contents_info.json"; //인트로 페이지
    public static final String MAIN_EVENT_CONTENTS_LOG = "/gs_main_event_contents_process.json"; //인트로 페이지 로그
    public static final String MAIN_SUBEVENT_INFO = "/gs_main_event_list_unit.json"; //서브 이벤트 정보


    public static final String MAIN_POPUP = "/gs_main_popup.json";
    public static final String MAIN_POPUP_LOG = "/gs_main_popup_process.json";



    public static final String TICKET_BARCODE_INFO = "/gs_main_event_ticket_info.json"; //티켓 정보 바코드용
    public static final String TICKET_ADD = "/gs_main_event_ticket_process.json"; //티켓 추가
    public static final String TICKET_INFO = "/gs_main_event_ticket.json"; //티켓 정보 전체 리스트


    public static final String SEASON_TICKET_ADD = "/gs_main_season_ticket_process.json"; //시즌권 추가
    public static final String SEASON_TICKET_INFO = "/gs_main_season_ticket_info.json"; //시즌권 좌석 이용일 바코드용
    public static final String SEASON_TICKET = "/gs_main_season_ticket.json"; //시즌권 정보 전체 리스트

}
