/* Part of the local backend (see LocalBackend): the endpoints of one area of the app. */
package localbackend;

final class CompetitorHandlers {

    private CompetitorHandlers() {
    }

    static void register(LocalBackend backend) {
    }
}
