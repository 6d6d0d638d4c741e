package milerex;

/**
 * StateMachineRunner.java</p>
 * Runs one step of the SelftestWindow's state machine on its own thread.
 */
final class StateMachineRunner implements Runnable {
    private SelftestWindow window;

    StateMachineRunner(SelftestWindow window) {
        this.window = window;
    }

    @Override
    public final void run() {
        window.runStateMachine();
    }
}
