package bankserver;

/** The bank server stand-in's paths for the payments part. */
final class PaymentHandler implements BankServer.Handler {
    @Override
    public void register(BankServer server) {
    }
}
