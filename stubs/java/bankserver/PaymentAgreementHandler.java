package bankserver;

/** The bank server stand-in's paths for the payment agreements part. */
final class PaymentAgreementHandler implements BankServer.Handler {
    @Override
    public void register(BankServer server) {
    }
}
