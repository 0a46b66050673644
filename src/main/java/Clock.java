/**
 * The time since the program started, in milliseconds. A thread of its own keeps `ticks` up to
 * date, so readers only read it.
 */
final class Clock implements Runnable {
    static int ticks;

    private static final long start = System.currentTimeMillis();

    static {
        new Thread(new Clock()).start();
    }

    public void run() {
        for (;;) {
            ticks = (int) (System.currentTimeMillis() - start);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
