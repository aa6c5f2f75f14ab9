package bankserver;

/**
 * The bank server stand-in's paths for the dashboard part: the third-party links of the products
 * tab (customcontent/menu), from the seed key "thirdPartyMenu" [{"title", "endpoint", "imageUrl"}].
 * The dashboard's tabs and widgets themselves are kept by the app.
 */
final class DashboardHandler implements BankServer.Handler {
    @Override
    public void register(BankServer server) {
        server.on("POST", "customcontent/menu", DashboardHandler::thirdPartyMenu);
    }

    /** The links are offered to logged-on customers only. */
    private static Exchange.Reply thirdPartyMenu(Exchange ex) {
        BankServer.Session session = ex.existingSession();
        if (session == null || session.get("customer") == null) {
            return Exchange.Reply.error(401, "Please log in again");
        }
        return Exchange.Reply.ok(ex.server.data.withArray("thirdPartyMenu"));
    }
}
