package mx.raldaro.runway.wizard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * First-run restart: after the setup wizard completes, closes the application context and exits
 * the JVM with {@link Restarter#RESTART_EXIT_CODE} so a supervisor relaunches it in normal mode.
 */
@Component
@Conditional(WizardModeCondition.class)
class SupervisedRestarter implements Restarter {

  private static final Logger log = LoggerFactory.getLogger(SupervisedRestarter.class);

  private final ConfigurableApplicationContext context;

  SupervisedRestarter(ConfigurableApplicationContext context) {
    this.context = context;
  }

  @Override
  public void restart() {
    log.info(
        "First-run setup complete — shutting down for supervised relaunch (exit {}).",
        Restarter.RESTART_EXIT_CODE);
    // Exit from a separate non-daemon thread after a short delay so the HTTP response that triggered
    // this can reach the browser before the server begins shutting down; non-daemon keeps the JVM
    // alive long enough to complete the shutdown and hand off the restart exit code.
    Thread thread =
        new Thread(
            () -> {
              try {
                // This uses the same 800 ms delay as ActiveRestarter. Raising it delays the
                // relaunch; lowering it gives the response less time to reach the browser.
                Thread.sleep(800);
              } catch (InterruptedException interrupted) {
                // An interrupt only cuts the delay short; the exit still follows.
                Thread.currentThread().interrupt();
              }
              // The context is closed before the JVM exits. The supervisor sees the code exit()
              // returns, normally RESTART_EXIT_CODE.
              int code = SpringApplication.exit(context, () -> Restarter.RESTART_EXIT_CODE);
              System.exit(code);
            },
            "runway-wizard-restart");
    thread.setDaemon(false);
    thread.start();
  }
}
