package mx.raldaro.runway.wizard;

/**
 * Restarts the Runway JVM: shuts it down with an exit code that tells a supervisor to relaunch
 * the process.
 */
public interface Restarter {

  /** The exit code that signals "relaunch me" to a supervisor. */
  int RESTART_EXIT_CODE = 42;

  /** Stops Runway, ending with {@link #RESTART_EXIT_CODE}. */
  void restart();
}
