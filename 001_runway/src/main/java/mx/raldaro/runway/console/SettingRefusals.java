/*
 * Turns a SettingValidationException into one localized line for the configuration page. The
 * refusal's own code is resolved first, then wrapped together with the setting key in the
 * op.config.kernel.invalid message.
 */
package mx.raldaro.runway.console;

import java.util.Locale;

import mx.raldaro.runway.plugin.SettingValidationException;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Translates setting validation refusals into configuration-page messages.
 */
@Component
public class SettingRefusals {

  private final MessageSource messages;

  public SettingRefusals(
      @Qualifier("operatorAwareMessageSource") MessageSource messages) {
    this.messages = messages;
  }

  /** Returns a localized description of the refusal, naming the refused setting's key. */
  public String describe(SettingValidationException invalid) {
    Locale locale = LocaleContextHolder.getLocale();
    String field = invalid.key();
    // Without a code, the exception message is used as it is. With a code, that code is resolved
    // using the exception's args, and the exception message is the fallback.
    String detail =
        invalid.code() == null
            ? invalid.getMessage()
            : messages.getMessage(invalid.code(), invalid.args(), invalid.getMessage(), locale);
    // If the wrapper key has no translation, the result is "key: detail".
    return messages.getMessage(
        "op.config.kernel.invalid",
        new Object[] {field, detail},
        field + ": " + detail,
        locale);
  }
}
