/**
 * STAND-IN for the outside promotion portal's offer check: which of the main menu's two extra
 * entries the portal has content for. The first (start the portal) is always offered; the second
 * (go back into it) once it has been started.
 */
final class Extras {
    private Extras() {
    }

    static boolean hasFirstExtra() {
        return true;
    }

    static boolean hasSecondExtra() {
        return ExternalScreen.started;
    }
}
