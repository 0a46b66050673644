/** Race tuning values. */
final class Config {
    /** Where the progress scroll starts, in pixels left of its resting place. */
    static final int baseScroll = -80;
    /** How long a race message stays up: 2 s in 1/4096 s units. */
    static final int messageTime = 8192;

    private Config() {
    }
}
