/*
 * Spring condition that turns on normal-mode beans: it matches when the app-master-id property
 * holds non-whitespace text, the exact opposite of WizardModeCondition.
 */
package mx.raldaro.runway.wizard;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/** Boot-mode predicate — true when {@code runway.security.app-master-id} is set (normal mode). */
public class ActiveModeCondition implements Condition {

  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    String pin = context.getEnvironment().getProperty("runway.security.app-master-id");
    // Blank counts as unset, so a value of only whitespace selects wizard mode instead.
    return pin != null && !pin.isBlank();
  }
}
