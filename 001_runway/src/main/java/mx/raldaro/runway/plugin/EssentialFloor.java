package mx.raldaro.runway.plugin;

import org.springframework.stereotype.Component;

/**
 * Flag telling whether an essential plugin failed to load; read by
 * {@link EssentialFloorFilter}, which then answers tenant requests with 503.
 */
@Component
public class EssentialFloor {

  /**
   * Volatile so a set() from the loading thread is seen by request threads without locking.
   */
  private volatile boolean failed;

  public boolean failed() {
    return failed;
  }

  /**
   * Package-private: only this package can raise or clear the floor.
   */
  void set(boolean failed) {
    this.failed = failed;
  }
}
