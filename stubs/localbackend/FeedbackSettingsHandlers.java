/* Part of the local backend (see LocalBackend): the endpoints of one area of the app. */
package localbackend;

final class FeedbackSettingsHandlers {

    private FeedbackSettingsHandlers() {
    }

    static void register(LocalBackend backend) {
    }
}
