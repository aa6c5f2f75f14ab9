package bankserver;

/** The bank server stand-in's paths for the find us and wallet part. */
final class FindUsWalletHandler implements BankServer.Handler {
    @Override
    public void register(BankServer server) {
    }
}
