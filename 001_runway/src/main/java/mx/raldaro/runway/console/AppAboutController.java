/*
 * Serves /__app/about by copying each snapshot value produced by RuntimeInfoService into the model
 * under its own attribute. It then renders the shared operator layout with the about fragment.
 */
package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * Shows version, build metadata, the effective configuration, runtime, component and request details on
 * /__app/about.
 *
 * <p>Delegates snapshot assembly to {@link RuntimeInfoService}.
 */
@Controller
public class AppAboutController {

    private final RuntimeInfoService info;

    public AppAboutController(RuntimeInfoService info) {
        this.info = info;
    }

    @GetMapping("/__app/about")
    public String about(Model model, HttpServletRequest request) {
        model.addAttribute("appVersion", info.version());
        model.addAttribute("buildTime", info.buildTime());
        model.addAttribute("effectiveConfig", info.effectiveConfig());
        model.addAttribute("runtimeInfo", info.runtime());
        model.addAttribute("componentInfo", info.components());
        // Only the request details depend on the current request. The other values come from the
        // service without arguments.
        model.addAttribute("requestInfo", info.request(request));
        model.addAttribute("contentTemplate", "operator/app/about");
        model.addAttribute("pageTitleKey", "op.about.title");
        return "operator/op-layout";
    }
}
