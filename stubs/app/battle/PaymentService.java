// Stand-in for the SMS billing service: it sends nothing and answers unpaid.
package app.battle;

public final class PaymentService {
    static String orderCode;
    static int freeCount;
    static PaymentService getInstance(DataReader resources, GameLevel level) {
        return null;
    }
    boolean sendSms(int type, String port, String text, String extra, int count, int id, int itemId) {
        return false;
    }
}
