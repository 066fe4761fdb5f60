/*
 * Shared constants: an app index, string keys, suit and pants type codes, and registration state
 * names.
 */
package app.com.ems.common;

/**
 * 클래스설명 : 상수 몰아놓는곳
 */


public class Const {
    public static final String APP_IDX = "AUNM001"; //예비용 앱 번호
    public static final String SUIT_TYPE = "suittype";

    public static final int TYPE_SUIT = 0;  //  suit:0 pants:1
    public static final int TYPE_PANTS =1;


    public static final String  REPLY_MODIFY = "replymodify";
    public static final String  REPLY_DELETE = "replydelete";


    public static final String REGISTRATION_READY = "registrationReady";
    public static final String REGISTRATION_GENERATING = "registrationGenerating";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String REGISTRATION_FAIL = "registrationFail";


    /**
     * These are not final, so code can reassign them at runtime and they are not compile-time
     * constants.
     */
    public static int NONE = 0;
    public static int NORMAL =2;
}
