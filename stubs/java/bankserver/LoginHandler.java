package bankserver;

/** The bank server stand-in's paths for the login part. */
final class LoginHandler implements BankServer.Handler {
    @Override
    public void register(BankServer server) {
    }
}
