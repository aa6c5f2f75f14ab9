package bankserver;

/** The bank server stand-in's paths for the accounts part. */
final class AccountHandler implements BankServer.Handler {
    @Override
    public void register(BankServer server) {
    }
}
