package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;

import mx.raldaro.runway.spi.service.ConsoleScreen;

import org.springframework.security.core.Authentication;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * The shell model for every {@link ConsoleScreen}: annotated screens get the shared console
 * chrome via {@link OperatorShellModel}. Per-screen model assembly remains that controller's job.
 */
@ControllerAdvice(annotations = ConsoleScreen.class)
public class ConsoleScreenAdvice {

    private final OperatorShellModel shellModel;

    public ConsoleScreenAdvice(OperatorShellModel shellModel) {
        this.shellModel = shellModel;
    }

    /**
     * Runs before every handler of a ConsoleScreen-annotated controller, so the shell attributes
     * are already in the model when the controller adds its own.
     */
    @ModelAttribute
    public void consoleScreenShell(Model model, HttpServletRequest request, Authentication authentication) {
        shellModel.populate(model, request, authentication);
    }
}
