// Stand-in for the SMS billing service: it sends nothing and answers unpaid.
package app.battle;

public final class PaymentService {
}
