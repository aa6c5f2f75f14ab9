package bankserver;

/** The bank server stand-in's paths for the dashboard part. */
final class DashboardHandler implements BankServer.Handler {
    @Override
    public void register(BankServer server) {
    }
}
