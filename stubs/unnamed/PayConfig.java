// Stand-in for the SMS billing service's settings.
package unnamed;

public final class PayConfig {
}
