package unnamed;

/**
 * Plain int codes passed to TaskCallback.onError and task constructors. There are gaps with no
 * constant, such as 100111, 100208 and 100220.
 */
public class ResultCodes {
    /**
     * Same value as the code RemoveBondTask reports when the GATT status is 257.
     */
    public static final int OAD_FLAG_ENABLED = 100000;
    public static final int CODE_100114 = 100114;
    public static final int CODE_100115 = 100115;
    public static final int CODE_100116 = 100116;
    public static final int CODE_100117 = 100117;
    public static final int CODE_100118 = 100118;
    public static final int CODE_100119 = 100119;
    public static final int CODE_100120 = 100120;
    public static final int CODE_100121 = 100121;
    public static final int CODE_100200 = 100200;
    public static final int CODE_100201 = 100201;
    public static final int CODE_100202 = 100202;
    public static final int CODE_100203 = 100203;
    public static final int CODE_100204 = 100204;
    public static final int CODE_100205 = 100205;
    public static final int CODE_100206 = 100206;
    public static final int CODE_100207 = 100207;
    public static final int CODE_100209 = 100209;
    public static final int CODE_100210 = 100210;
    public static final int CODE_100211 = 100211;
    public static final int CODE_100212 = 100212;
    public static final int CODE_100213 = 100213;
    public static final int CODE_100214 = 100214;
    public static final int CODE_100215 = 100215;
    public static final int CODE_100216 = 100216;
    public static final int CODE_100217 = 100217;
    public static final int CODE_100218 = 100218;
    public static final int CODE_100219 = 100219;
    public static final int CODE_100221 = 100221;
    public static final int CODE_100222 = 100222;
    public static final int CODE_100223 = 100223;
    /**
     * Same value as CODE_100223, so the two can't be told apart, and a switch listing both will
     * not compile.
     */
    public static final int CODE_100223_ALT = 100223;
    public static final int CODE_100224 = 100224;
    public static final int CODE_100002 = 100002;
    public static final int CODE_100003 = 100003;
    public static final int CODE_100004 = 100004;
    public static final int CODE_100005 = 100005;
    public static final int CODE_100006 = 100006;
    public static final int CODE_100007 = 100007;
    public static final int CODE_100008 = 100008;
    public static final int CODE_100009 = 100009;
    public static final int CODE_100010 = 100010;
    public static final int CODE_100011 = 100011;
    public static final int CODE_100012 = 100012;
    public static final int CODE_100013 = 100013;
    public static final int CODE_100100 = 100100;
    public static final int CODE_100101 = 100101;
    public static final int CODE_100102 = 100102;
    public static final int CODE_100103 = 100103;
    public static final int CODE_100104 = 100104;
    public static final int CODE_100105 = 100105;
    public static final int CODE_100106 = 100106;
    public static final int CODE_100107 = 100107;
    public static final int CODE_100108 = 100108;
    public static final int CODE_100109 = 100109;
    public static final int CODE_100110 = 100110;
    public static final int CODE_100112 = 100112;
    public static final int CODE_100113 = 100113;
}
