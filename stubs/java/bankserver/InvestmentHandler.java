package bankserver;

/** The bank server stand-in's paths for the investment part. */
final class InvestmentHandler implements BankServer.Handler {
    @Override
    public void register(BankServer server) {
    }
}
