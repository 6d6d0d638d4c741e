package milerex;

/**
 * StatusUpdater.java</p>
 * Shows a status text in the SelftestWindow's status area on the Swing event thread.
 */
final class StatusUpdater implements Runnable {
    private SelftestWindow window;
    private String message;

    StatusUpdater(SelftestWindow window, String message) {
        this.window = window;
        this.message = message;
    }

    @Override
    public final void run() {
        window.statusArea.setText(message);
    }
}
