/**
 * Sizes given for the 320x240 screen the game is laid out for. This build runs at that size, so a
 * size stays as it is.
 */
final class Layout {
    private Layout() {
    }

    static int scaleUnit(int size) {
        return size;
    }
}
