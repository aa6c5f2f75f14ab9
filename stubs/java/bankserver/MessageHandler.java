package bankserver;

/** The bank server stand-in's paths for the messages part. */
final class MessageHandler implements BankServer.Handler {
    @Override
    public void register(BankServer server) {
    }
}
