package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * Controller-advice entry point for the operator shell: every controller in
 * {@code mx.raldaro.runway.console} gets its shell model attributes without
 * touching a handler method.
 */
@ControllerAdvice(basePackages = "mx.raldaro.runway.console")
public class OperatorModelAdvice {

    private final OperatorShellModel shellModel;

    public OperatorModelAdvice(OperatorShellModel shellModel) {
        this.shellModel = shellModel;
    }

    /**
     * Runs before every handler in the package, including POSTs that only redirect. Authentication
     * is null for an anonymous request.
     */
    @ModelAttribute
    public void shellModel(Model model, HttpServletRequest request, Authentication authentication) {
        shellModel.populate(model, request, authentication);
    }
}
