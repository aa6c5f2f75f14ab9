package bankserver;

/** The bank server stand-in's paths for the core part. */
final class CoreHandler implements BankServer.Handler {
    @Override
    public void register(BankServer server) {
    }
}
