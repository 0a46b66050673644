/**
 * One animation of a Sprite being played: which animation and frame, the ticks spent on the frame, and
 * where it is drawn, relative to its parent. GameCanvas steps and draws it.
 */
class Cursor {
    Sprite sprite;
    /** Animation id; < 0: none. */
    int animation = -1;
    /** Frame within the animation (a plain sprite frame when there is no animation); < 0: none. */
    int frame = -1;
    /** The sprite frame of (animation, frame); >= 0: drawn as an animation frame. */
    int frameId = -1;
    /** Ticks spent on the current frame; < 0: stopped. */
    int tick;
    /** Stop on the last frame instead of going back to the first. */
    boolean holdLast;
    /** Whether the animation has run to its end; cleared when one starts. */
    boolean finished;
    int x;
    int y;
    Cursor parent;

    Cursor(Sprite sprite, int x, int y, Cursor parent) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
        this.parent = parent;
    }
}
