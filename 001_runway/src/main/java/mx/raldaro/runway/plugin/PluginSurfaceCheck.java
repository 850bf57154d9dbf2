package mx.raldaro.runway.plugin;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Controller;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Enforces the surface rules a plugin must hold to: every bean it contributes is
 * prefixed with {@code <pluginId>} (camel-cased) so the shared bean namespace
 * cannot collide, and it contributes no servlet-filter chain nor bean-post-processor,
 * no unrestricted {@code @ControllerAdvice}, and no controller mapping outside its
 * console roots.
 */
public final class PluginSurfaceCheck {

    /** Supertypes a plugin must never contribute. */
    static final List<String> FORBIDDEN_TYPES = List.of(
            "org.springframework.security.web.SecurityFilterChain",
            "jakarta.servlet.Filter",
            "org.springframework.boot.web.servlet.FilterRegistrationBean",
            "mx.raldaro.runway.web.FilterContribution");

    private PluginSurfaceCheck() {
    }

    /**
     * The required bean-name prefix for a plugin id: camel-cased
     * ({@code seo-audit} -> {@code seoAudit}), deterministic from the id.
     */
    public static String beanPrefix(String pluginId) {
        StringBuilder out = new StringBuilder();
        boolean upper = false;
        for (char c : pluginId.toCharArray()) {
            if (c == '-' || c == '_' || c == '.') {
                // A separator capitalises the next character only once something has been written,
                // so leading separators vanish and runs collapse: '-seo' gives 'seo', 'seo--audit'
                // gives 'seoAudit'.
                upper = out.length() > 0;
                continue;
            }
            // Only the very first character is lowercased; later characters keep their case, so
            // 'SEO-Audit' becomes 'sEOAudit'.
            out.append(upper ? Character.toUpperCase(c) : (out.length() == 0 ? Character.toLowerCase(c) : c));
            upper = false;
        }
        return out.toString();
    }

    /**
     * The name a plugin's main {@code @Configuration} bean carries
     * ({@code plugin:<id>}); it is exempt from the {@link #beanPrefix} rule.
     */
    public static String mainBeanName(String pluginId) {
        return "plugin:" + pluginId;
    }

    /**
     * Scans the plugin's main {@code @Configuration} class and every configuration
     * reachable from it (nested {@code @Configuration} classes, and anything imported
     * via {@code @Import}), checking: every {@code @Bean} name starts with the
     * camel-cased id; no declared bean type implements a forbidden contract
     * (see {@link #FORBIDDEN_TYPES}); and no unrestricted {@code @ControllerAdvice}
     * or out-of-bounds controller mapping exists.
     */
    public static List<String> beforeRefresh(String pluginId, Class<?> mainClass) {
        Set<String> problems = new LinkedHashSet<>();
        String prefix = beanPrefix(pluginId);
        // Breadth-first walk: pop takes from the head and add appends, and the seen set means a
        // cyclic or repeated @Import inspects each class once.
        Deque<Class<?>> queue = new ArrayDeque<>(List.of(mainClass));
        Set<Class<?>> seen = new HashSet<>();
        while (!queue.isEmpty()) {
            Class<?> type = queue.pop();
            if (!seen.add(type)) {
                continue;
            }
            try {
                Import imp = type.getAnnotation(Import.class);
                if (imp != null) {
                    // Imported classes are queued whether or not they carry @Configuration, so
                    // plain imported classes are scanned too.
                    queue.addAll(List.of(imp.value()));
                }
                for (Class<?> nested : type.getDeclaredClasses()) {
                    if (nested.isAnnotationPresent(Configuration.class)) {
                        queue.add(nested);
                    }
                }
                // The main configuration class is not checked as a controller or advice itself;
                // its @Bean methods below still are.
                if (type != mainClass) {
                    checkType(pluginId, type, problems);
                }
                // Declared methods only, so @Bean methods inherited from a superclass of this type
                // are not scanned here.
                for (Method m : type.getDeclaredMethods()) {
                    Bean beanAnnotation = m.getAnnotation(Bean.class);
                    if (beanAnnotation == null) {
                        continue;
                    }
                    // An explicit name attribute wins over value, only the first alias is taken as
                    // the bean name, and with neither the method name is used.
                    String[] declared = beanAnnotation.name().length > 0
                            ? beanAnnotation.name() : beanAnnotation.value();
                    String name = declared.length > 0 ? declared[0] : m.getName();
                    if (!name.startsWith(prefix)) {
                        problems.add(nameProblem(name, prefix));
                    }
                    // Only the declared return type is inspected here; the post-refresh pass sees
                    // the resolved bean type.
                    String forbidden = forbiddenSupertype(m.getReturnType());
                    if (forbidden != null) {
                        problems.add("bean '" + name + "' is a " + forbidden
                                + ", which a plugin may not contribute");
                    }
                    checkType(pluginId, m.getReturnType(), problems);
                }
            } catch (LinkageError resolution) {
                // A class that cannot be resolved is reported as a problem itself.
                problems.add("could not inspect " + type.getName() + ": " + resolution);
            }
        }
        // The insertion-ordered set keeps first-seen order and removes repeats, such as the same
        // name problem reached through two import paths.
        return List.copyOf(problems);
    }

    /**
     * Scans every bean definition in the factory. For each definition owned by a
     * non-essential plugin, checks that it is the plugin's main bean or carries the
     * right prefix, and that its resolved type, if any, carries no forbidden
     * contribution, no unrestricted {@code @ControllerAdvice} and no out-of-bounds
     * controller mapping. Returns each plugin's de-duplicated problem list; plugins
     * without problems are left out.
     */
    public static Map<String, List<String>> afterRefresh(ConfigurableListableBeanFactory beanFactory,
                                                         PluginOwnership ownership, ClassLoader loader) {
        Map<String, Set<String>> byPlugin = new LinkedHashMap<>();
        for (String name : beanFactory.getBeanDefinitionNames()) {
            BeanDefinition def = beanFactory.getBeanDefinition(name);
            LoadedPlugin owner = PluginQuarantine.ownerOf(def, ownership, loader).orElse(null);
            if (owner == null || EssentialAllowlist.contains(owner.id())) {
                continue; // host/essential bean — not any one plugin's contribution
            }
            // The entry is created before any check, so plugins whose beans all pass end up with
            // empty sets, which are dropped below.
            Set<String> problems = byPlugin.computeIfAbsent(owner.id(), id -> new LinkedHashSet<>());
            String prefix = beanPrefix(owner.id());
            // Only the exact main-bean name is exempt; any other bean of the plugin must carry the
            // prefix.
            if (!name.equals(mainBeanName(owner.id())) && !name.startsWith(prefix)) {
                problems.add(nameProblem(name, prefix));
            }
            Class<?> type;
            try {
                // Passing false keeps a FactoryBean from being initialised just to learn its type.
                type = beanFactory.getType(name, false);
            } catch (RuntimeException | LinkageError unresolvable) {
                // A bean whose type cannot be resolved gets only the name check above.
                continue;
            }
            if (type == null) {
                continue;
            }
            String forbidden = forbiddenSupertype(type);
            if (forbidden != null) {
                problems.add("bean '" + name + "' is a " + forbidden
                        + ", which a plugin may not contribute");
            }
            checkType(owner.id(), type, problems);
        }
        Map<String, List<String>> out = new LinkedHashMap<>();
        byPlugin.forEach((id, problems) -> {
            if (!problems.isEmpty()) {
                out.put(id, List.copyOf(problems));
            }
        });
        return out;
    }

    private static String nameProblem(String name, String prefix) {
        // The suggestion prefixes the name with its first letter upper-cased: name 'client' with
        // prefix 'seoAudit' suggests 'seoAuditClient'.
        return "bean name '" + name + "' does not start with '" + prefix
                + "' (plugins share the host's bean namespace; rename it, e.g. '"
                + prefix + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "')";
    }

    /**
     * The forbidden type {@code type} is, directly or via a superclass or
     * interface, or {@code null} if none apply. A {@link BeanPostProcessor}/
     * {@link BeanFactoryPostProcessor} is caught through
     * {@link Class#isAssignableFrom}; the rest of {@link #FORBIDDEN_TYPES} is
     * matched by name, so those classes need not be on the classpath.
     */
    static String forbiddenSupertype(Class<?> type) {
        if (type == null) {
            return null;
        }
        // These two are resolvable from this class, so a subtype test is enough and runs before
        // the by-name walk.
        if (BeanPostProcessor.class.isAssignableFrom(type)) {
            return "BeanPostProcessor";
        }
        if (BeanFactoryPostProcessor.class.isAssignableFrom(type)) {
            return "BeanFactoryPostProcessor";
        }
        // Walks superclasses and interfaces by name; the seen set stops shared interfaces from
        // being visited twice.
        Deque<Class<?>> queue = new ArrayDeque<>(List.of(type));
        Set<Class<?>> seen = new HashSet<>();
        while (!queue.isEmpty()) {
            Class<?> c = queue.pop();
            if (c == null || !seen.add(c)) {
                continue;
            }
            if (FORBIDDEN_TYPES.contains(c.getName())) {
                // Reports the simple name, e.g. 'Filter' for jakarta.servlet.Filter.
                return c.getSimpleName();
            }
            if (c.getSuperclass() != null) {
                queue.add(c.getSuperclass());
            }
            queue.addAll(List.of(c.getInterfaces()));
        }
        return null;
    }

    /**
     * A {@code @ControllerAdvice} whose selectors are all empty applies to every
     * kernel controller too, so it is reported. A {@code @Controller} mapping
     * outside {@code /__admin/<pluginId>} or {@code /__app/<pluginId>} is reported
     * as well.
     */
    private static void checkType(String pluginId, Class<?> type, Set<String> problems) {
        ControllerAdvice advice = AnnotatedElementUtils.findMergedAnnotation(type, ControllerAdvice.class);
        // Reported only when every selector is empty; any one package, type or annotation
        // restriction is enough to pass.
        if (advice != null && advice.basePackages().length == 0 && advice.basePackageClasses().length == 0
                && advice.assignableTypes().length == 0 && advice.annotations().length == 0
                && advice.value().length == 0) {
            problems.add("@ControllerAdvice " + type.getName() + " is unrestricted — it would apply "
                    + "to every kernel controller; restrict it to the plugin's packages, types or annotations");
        }
        // Merged lookup, so a meta-annotated stereotype such as @RestController also counts as a
        // controller.
        if (AnnotatedElementUtils.hasAnnotation(type, Controller.class)) {
            for (String mapping : mappings(type)) {
                if (!allowedConsolePath(pluginId, mapping)) {
                    problems.add("controller " + type.getSimpleName() + " maps '" + mapping
                            + "', outside /__admin/" + pluginId + " and /__app/" + pluginId);
                }
            }
        }
    }

    /** Every {@code @RequestMapping} path a controller type declares, class-level combined with method-level. */
    static List<String> mappings(Class<?> type) {
        RequestMapping classLevel = AnnotatedElementUtils.findMergedAnnotation(type, RequestMapping.class);
        // With no class-level path a single empty prefix stands in, so method paths are used
        // unchanged.
        List<String> prefixes = (classLevel != null && classLevel.path().length != 0)
                ? List.of(classLevel.path()) : List.of("");
        List<String> out = new ArrayList<>();
        // Methods of any visibility, including inherited ones; non-public handler methods are
        // listed too.
        for (Method m : ReflectionUtils.getUniqueDeclaredMethods(type)) {
            RequestMapping methodLevel = AnnotatedElementUtils.findMergedAnnotation(m, RequestMapping.class);
            if (methodLevel == null) {
                continue;
            }
            // A method mapping with no path maps to the class prefix alone.
            List<String> paths = methodLevel.path().length == 0 ? List.of("") : List.of(methodLevel.path());
            for (String prefix : prefixes) {
                for (String path : paths) {
                    String joined = join(prefix, path);
                    // A mapping with no path at either level is reported as '/' so it still fails
                    // the console-root check.
                    out.add(joined.isEmpty() ? "/" : joined);
                }
            }
        }
        return out;
    }

    private static String join(String prefix, String path) {
        if (prefix.isEmpty()) {
            return path;
        }
        if (path.isEmpty()) {
            return prefix;
        }
        // Exactly one slash joins the parts: '/__admin/x/' + 'list' and '/__admin/x' + '/list'
        // both give '/__admin/x/list'.
        return (prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix)
                + (path.startsWith("/") ? path : "/" + path);
    }

    /** True when {@code path} is a permitted console location for plugin {@code pluginId}. */
    static boolean allowedConsolePath(String pluginId, String path) {
        for (String allowedRoot : List.of("/__admin/" + pluginId, "/__app/" + pluginId)) {
            // The root must match exactly or be followed by '/', so '/__admin/seo-audit-extra' is
            // not allowed for plugin 'seo-audit'.
            if (path.equals(allowedRoot) || path.startsWith(allowedRoot + "/")) {
                return true;
            }
        }
        return false;
    }

}
