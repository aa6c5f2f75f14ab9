package bankserver;

/** The bank server stand-in's paths for the signing (signing/*, devices/biometric) part. */
final class SigningHandler implements BankServer.Handler {
    @Override
    public void register(BankServer server) {
    }
}
