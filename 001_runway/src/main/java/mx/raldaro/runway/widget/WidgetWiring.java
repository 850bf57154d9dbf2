package mx.raldaro.runway.widget;

import mx.raldaro.runway.web.WidgetAwareDecoupledLogicResolver;

import org.springframework.context.annotation.Configuration;
import org.thymeleaf.spring6.SpringTemplateEngine;

/**
 * Installs the {@link WidgetAwareDecoupledLogicResolver} as the template engine's decoupled
 * template logic resolver.
 */
@Configuration(proxyBeanMethods = false)
public class WidgetWiring {

  /**
   * This runs as a constructor side effect when the configuration is created. There are no bean
   * methods, so no proxying is needed.
   */
  public WidgetWiring(SpringTemplateEngine templateEngine) {
    templateEngine.setDecoupledTemplateLogicResolver(new WidgetAwareDecoupledLogicResolver());
  }
}
