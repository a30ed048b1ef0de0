// Stand-in for the SMS billing service's settings: fixed values, no billing behind them.
package unnamed;

public final class PayConfig {
    public static boolean verboseText;
    public static String smsContent = "";
    public static String channel = "";
    public static String suffix = "";
    public static String smsPort = "";
    /**
     * [0] one line per store option: '/'-separated indexes into the phrases of [1]; [1] the
     * phrases.
     */
    public static String[] promptTexts = {
            "0/3\n1/3\n2/3",
            "开启完整游戏，\n购买金钱，\n购买复活石，\n"
                    + "共需[TOTAL_PRICE]元，[PRICE]元/条短信(不含通信费)，确定购买吗？" };
    /** Price in tenths of a yuan per unit of amount. */
    public static int unitPrice = 20;
    public static int balance;
    public static int freeTotal;

    public static String getUserId() {
        return "0";
    }

    /** The price of one message in yuan. */
    public static String getPrice(boolean b) {
        return Integer.toString(unitPrice / 10);
    }
}
