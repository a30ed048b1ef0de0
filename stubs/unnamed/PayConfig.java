// Stand-in for the SMS billing service's settings.
package unnamed;

public final class PayConfig {
    public static boolean verboseText;
    public static String smsContent;
    public static String channel;
    public static String suffix;
    public static String smsPort;
    public static String[] promptTexts;
    public static int unitPrice;
    public static int balance;
    public static int freeTotal;
    public static String getUserId() {
        return null;
    }
    public static String getPrice(boolean b) {
        return null;
    }
}
