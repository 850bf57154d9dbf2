/*
 * Resolves plugin-provided Thymeleaf templates. It claims only names that start with
 * "__plugin__/", of the form PREFIX + pluginId + "/" + name, and maps each to
 * templates/<name>.html under that running plugin's install directory. Both the resource and its
 * cache validity go through resolveFile, so a cached entry is tied to the same file via
 * FileStampValidity. With existence checking on, a missing file is reported as unresolvable
 * instead of failing at read time.
 */
package mx.raldaro.runway.console;

import java.nio.file.Path;
import java.util.Map;

import mx.raldaro.runway.plugin.LoadedPlugin;
import mx.raldaro.runway.plugin.RunningPlugins;
import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.web.FileStampValidity;

import org.thymeleaf.IEngineConfiguration;
import org.thymeleaf.cache.ICacheEntryValidity;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.FileTemplateResolver;
import org.thymeleaf.templateresource.FileTemplateResource;
import org.thymeleaf.templateresource.ITemplateResource;

public class PluginTemplateResolver extends FileTemplateResolver {

	public static final String PREFIX = "__plugin__/";

	private static final String TEMPLATES_DIR = "templates";

	private static final String SUFFIX = ".html";

	private final RunningPlugins runningPlugins;

	public PluginTemplateResolver(final RunningPlugins runningPlugins) {
		this.runningPlugins = runningPlugins;
		this.setName("pluginTemplateResolver");
		this.setTemplateMode(TemplateMode.HTML);
		this.setUseDecoupledLogic(true);
		this.setCacheable(true);
		this.setCharacterEncoding("UTF-8");
		this.setCheckExistence(true);
		this.setOrder(3);
	}

	@Override
	protected boolean computeResolvable(
			final IEngineConfiguration configuration,
			final String ownerTemplate,
			final String template,
			final Map<String, Object> templateResolutionAttributes) {
		// Any name without the prefix returns false, so other resolvers in the chain handle it.
		return template != null && template.startsWith(PREFIX);
	}

	@Override
	protected ITemplateResource computeTemplateResource(
			final IEngineConfiguration configuration,
			final String ownerTemplate,
			final String template,
			final String resourceName,
			final String characterEncoding,
			final Map<String, Object> templateResolutionAttributes) {
		return new FileTemplateResource(this.resolveFile(template).toString(), characterEncoding);
	}

	@Override
	protected ICacheEntryValidity computeValidity(
			final IEngineConfiguration configuration,
			final String ownerTemplate,
			final String template,
			final Map<String, Object> templateResolutionAttributes) {
		return FileStampValidity.forTemplate(this.resolveFile(template));
	}

	/**
	 * A missing slash (-1), a slash at 0 (empty id), or a trailing slash (empty name) is rejected.
	 * The id ends at the first slash, so the name may contain more slashes:
	 * "__plugin__/blog/admin-app" gives id "blog" and name "admin-app", and "__plugin__/x/y/z"
	 * gives id "x" and name "y/z". The file is then resolved under the templates directory through
	 * PathSafety.resolveConfined.
	 */
	private Path resolveFile(final String template) {
		final String rest = template.substring(PREFIX.length());
		final int slash = rest.indexOf('/');
		if (slash <= 0 || slash == rest.length() - 1) {
			throw new IllegalArgumentException(
					"template name must be " + PREFIX + "<id>/<name>: " + template);
		}
		final String pluginId = rest.substring(0, slash);
		final String name = rest.substring(slash + 1);
		final Path installDir = this.installDirOf(pluginId);
		return PathSafety.resolveConfined(
				installDir.resolve(TEMPLATES_DIR),
				name + SUFFIX);
	}

	/**
	 * Does a linear scan of the installed plugins; an id with no match throws
	 * IllegalArgumentException instead of returning a path.
	 */
	private Path installDirOf(final String pluginId) {
		for (final LoadedPlugin plugin : this.runningPlugins.installed()) {
			if (plugin.id().equals(pluginId)) {
				return plugin.installDir();
			}
		}
		throw new IllegalArgumentException(
				"no loaded plugin '" + pluginId + "' to resolve its template");
	}
}
