package milerex;

/**
 * ProgressUpdater.java</p>
 * Sets the SelftestWindow's RSSI gauge on the Swing event thread.
 */
final class ProgressUpdater implements Runnable {
    private SelftestWindow window;
    private int value;

    ProgressUpdater(SelftestWindow window, int value) {
        this.window = window;
        this.value = value;
    }

    @Override
    public final void run() {
        window.rssiGauge.setValue(value);
    }
}
