package milerex;

/**
 * UiRefresher.java</p>
 * Lays out and repaints the SelftestWindow on the Swing event thread.
 */
final class UiRefresher implements Runnable {
    private SelftestWindow window;

    UiRefresher(SelftestWindow window) {
        this.window = window;
    }

    @Override
    public final void run() {
        window.validate();
        window.repaint();
    }
}
