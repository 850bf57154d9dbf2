package mx.raldaro.runway.wizard;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/** Boot-mode predicate — true when {@code runway.security.app-master-id} is absent or blank (first-run wizard). */
public class WizardModeCondition implements Condition {

  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    String pin = context.getEnvironment().getProperty("runway.security.app-master-id");
    // A blank value counts as absent, so a set-but-empty property still boots the wizard. This is
    // the exact complement of ActiveModeCondition.
    return pin == null || pin.isBlank();
  }
}
