/* Part of the local backend (see LocalBackend): the endpoints of one area of the app. */
package localbackend;

final class StockEventHandlers {

    private StockEventHandlers() {
    }

    static void register(LocalBackend backend) {
    }
}
