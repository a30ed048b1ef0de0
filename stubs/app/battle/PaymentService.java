// Stand-in for the SMS billing service: it sends nothing and answers unpaid.
package app.battle;

public final class PaymentService {
    static String orderCode = "";
    static int freeCount;
    private static PaymentService instance;

    static PaymentService getInstance(DataReader resources, GameLevel level) {
        if (instance == null) {
            instance = new PaymentService();
        }
        return instance;
    }

    /** Sends nothing; false means the purchase was not paid. */
    boolean sendSms(int type, String port, String text, String extra, int count, int id, int itemId) {
        return false;
    }
}
