package mx.raldaro.runway.wizard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Normal-mode restart on operator request: closes the application context and exits the JVM
 * with {@link Restarter#RESTART_EXIT_CODE} so a supervisor can relaunch it.
 */
@Component
@Conditional(ActiveModeCondition.class)
class ActiveRestarter implements Restarter {

  private static final Logger log = LoggerFactory.getLogger(ActiveRestarter.class);

  private final ConfigurableApplicationContext context;

  ActiveRestarter(ConfigurableApplicationContext context) {
    this.context = context;
  }

  @Override
  public void restart() {
    log.info(
        "Operator-requested restart — shutting down for supervised relaunch (exit {}).",
        Restarter.RESTART_EXIT_CODE);
    // restart() returns at once so the triggering request can complete; the shutdown runs on this
    // thread.
    Thread thread =
        new Thread(
            () -> {
              try {
                Thread.sleep(800); // let the response reach the browser first
              } catch (InterruptedException interrupted) {
                // Restores the interrupt flag. The shutdown still proceeds, only without the full
                // delay.
                Thread.currentThread().interrupt();
              }
              // Closes the context first, then exits with the code that exit() reports, normally
              // RESTART_EXIT_CODE.
              int code = SpringApplication.exit(context, () -> Restarter.RESTART_EXIT_CODE);
              System.exit(code);
            },
            "runway-active-restart");
    // The thread is non-daemon so the JVM cannot end before it reaches System.exit.
    thread.setDaemon(false);
    thread.start();
  }
}
