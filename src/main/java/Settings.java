/** A value the race reset copies. */
final class Settings {
    /**
     * Seeds GameCanvas.greenLightTime at every race reset; nothing else writes it. The green-light
     * check reads it as a Clock.ticks time and sets zoomTarget to 4096 only when it lies 256 to
     * 512 ms ahead of now; the progress scroll, whose resting place is 0, is eased from it. 0 is
     * in the past at every green light, so the check stays off (save the 256 ms each 2^20 ms where
     * its shift overflows, as with any value), and the scroll eases from its resting place.
     */
    static int initialGreenLightTime = 0;

    private Settings() {
    }
}
