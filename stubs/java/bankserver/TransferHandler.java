package bankserver;

/** The bank server stand-in's paths for the transfers part. */
final class TransferHandler implements BankServer.Handler {
    @Override
    public void register(BankServer server) {
    }
}
