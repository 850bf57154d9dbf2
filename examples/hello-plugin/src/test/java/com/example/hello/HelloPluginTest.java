/*
 * Builds each bean by calling HelloPlugin's bean methods directly, on the testkit's fakes and a
 * temporary folder of site directories. One FakeSiteServices acts as SitePages, AccessCheck,
 * RequestContext and Messages. Each test changes its state (grants, installs, messages, current
 * site) as it goes. Signatures are kept under the temporary folder with a cap of two, so the sign
 * test can watch the oldest name drop.
 */
package com.example.hello;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mx.raldaro.runway.spi.model.BackupReader;
import mx.raldaro.runway.spi.model.BackupWriter;
import mx.raldaro.runway.spi.model.PageMeta;
import mx.raldaro.runway.spi.model.PageView;
import mx.raldaro.runway.spi.model.PluginInfo;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;
import mx.raldaro.runway.spi.model.SiteRef;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.model.WidgetView;
import mx.raldaro.runway.spi.service.ConsoleScreen;
import mx.raldaro.runway.spi.testkit.EventDispatch;
import mx.raldaro.runway.spi.testkit.FakePluginSettings;
import mx.raldaro.runway.spi.testkit.FakeSiteServices;
import mx.raldaro.runway.spi.testkit.TempDirSiteFiles;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.ui.ExtendedModelMap;

/** The hello plugin's beans, wired as its main class wires them, on the testkit's fakes. */
class HelloPluginTest {

	/**
	 * The display name holds angle brackets so the widget test can check that they come out
	 * escaped.
	 */
	private static final SiteView SITE = new SiteView("s1", "Site <One>", Locale.ENGLISH, List.of(Locale.ENGLISH), null);

	@TempDir
	Path sites;

	private final HelloPlugin plugin = new HelloPlugin();
	/**
	 * JUnit builds a new test instance for each test, so grants and installs never carry over
	 * between tests.
	 */
	private final FakeSiteServices services = new FakeSiteServices().site(SITE);
	private HelloSignatures signatures;

	@BeforeEach
	void sites() throws IOException {
		Files.createDirectories(sites.resolve("s1"));
		// s2 is the target site of the backup test.
		Files.createDirectories(sites.resolve("s2"));
		// A cap of 2: the third signature in the endpoint test drops the first.
		signatures = plugin.helloSignatures(new TempDirSiteFiles(sites, HelloPlugin.ID), 2);
	}

	@Test
	void contentSourceServesTheGreetingPageWithThePluginTemplate() {
		// The site's "Hey <you>" is used over the default "Hi", and the body shows it escaped.
		var source = plugin.helloSource(new FakePluginSettings()
				.defaults(Map.of("greeting", "Hi")).site("s1", Map.of("greeting", "Hey <you>")));

		// HelloSource defines no resolve, so this lookup of /hello goes through ContentSource
		// itself.
		var ref = source.resolve(SITE, "/hello", Locale.ENGLISH).orElseThrow();

		assertThat(ref.bodyTemplate()).isEqualTo("__plugin__/hello/body");
		assertThat(source.body(SITE, ref.id(), Locale.ENGLISH).bodyHtml())
				.isEqualTo("<p class=\"hello-greeting\">Hey &lt;you&gt;</p>");
		// An unknown id gives an empty body, not an exception.
		assertThat(source.body(SITE, "other", Locale.ENGLISH).bodyHtml()).isEmpty();
	}

	@Test
	void anonymousSignKeepsTheNewestNamesAndTheListingNeedsAnEditor() {
		var endpoints = plugin.helloEndpoints(signatures, services);

		assertThat(text(endpoints.handle(sign("Ana")))).isEqualTo("Thank you, Ana.");
		// Stored as "Bo b". After "Cy", the cap of two drops "Ana".
		endpoints.handle(sign("Bo\nb"));
		endpoints.handle(sign("Cy"));
		// Spaces strip to nothing, so add returns empty and the endpoint answers 400 without
		// writing.
		assertThat(endpoints.handle(sign("  ")).status()).isEqualTo(400);

		RouteRequest list = new RouteRequest(SITE, Locale.ENGLISH, "GET", "/hello/signatures", null, null, null);
		// No permission is granted yet, so the listing is refused.
		assertThat(endpoints.handle(list).status()).isEqualTo(403);
		services.grant("EDIT_PAGES");
		// Only the two newest names remain, oldest first.
		assertThat(text(endpoints.handle(list))).isEqualTo("Bo b\nCy");
	}

	@Test
	void backupCarriesTheSignaturesToAnotherSite() throws IOException {
		var backup = plugin.helloBackup(signatures);
		signatures.add("s1", "Ana");
		Map<String, byte[]> archive = new HashMap<>();
		// The stream puts its bytes under the key only on close, so a passing test also shows the
		// backup closes what it opens.
		BackupWriter writer = key -> new ByteArrayOutputStream() {
			@Override
			public void close() {
				archive.put(key, toByteArray());
			}
		};

		backup.export(writer, new SiteRef("s1"));
		backup.importInto(reader(archive), new SiteRef("s2"));

		// The export holds exactly one entry, named after the signature file.
		assertThat(archive).containsOnlyKeys("signatures.txt");
		assertThat(signatures.names("s2")).containsExactly("Ana");
	}

	@Test
	void listenerInstallsTheStarterPageOnNewSitesOnlyAndCountsPageChanges() {
		var listener = plugin.helloListener(services);
		var events = new EventDispatch(HelloPlugin.ID, Set.of(HelloPlugin.ID)).listener(listener);

		// Of these three lifecycle events, only the first leads to an install, and only the page
		// event counts as a change.
		events.lifecycle("s1", SiteLifecycleEvent.Kind.CREATED, false);
		events.lifecycle("s2", SiteLifecycleEvent.Kind.CREATED, true);
		events.lifecycle("s1", SiteLifecycleEvent.Kind.UPDATED, false);
		events.page("s1", "about", List.of(), List.of());

		assertThat(events.failures()).isEmpty();
		assertThat(services.installs()).containsExactly(HelloListener.WELCOME);
		assertThat(services.pathOf("s1", "hello-welcome")).contains("/hello-welcome");
		assertThat(listener.pageChanges()).isEqualTo(1);
		assertThat(listener.lastPageChange()).isEqualTo("s1/about");
	}

	@Test
	void qualityCheckWarnsOnlyWithoutAHeading() {
		var check = plugin.helloHeadingCheck();

		// A page with no h1 gives exactly one finding; an upper-case H1 with attributes gives
		// none.
		assertThat(check.inspect(page("<main><p>x</p></main>")))
				.singleElement().satisfies(f -> assertThat(f.code()).isEqualTo("hello.no-heading"));
		assertThat(check.inspect(page("<H1 class=\"t\">Title</H1>"))).isEmpty();
	}

	@Test
	void widgetRendersItsPlacementTitleEscaped() {
		var card = plugin.helloCard();
		PageMeta meta = new PageMeta("index", "Home", "", List.of(), Locale.ENGLISH, true, false);

		// The test expects both the title "A&B" and the site name "Site <One>" escaped, and
		// "Hello" as the title when none is set.
		assertThat(card.render(new WidgetView(SITE, meta, Locale.ENGLISH, "home", false, Map.of("title", "A&B"))).html())
				.isEqualTo("<div class=\"hello-card\"><strong>A&amp;B</strong><span>Site &lt;One&gt;</span></div>");
		assertThat(card.render(new WidgetView(SITE, meta, Locale.ENGLISH, "home", false, Map.of())).html())
				.contains("<strong>Hello</strong>");
	}

	@Test
	void consoleScreenTakesItsVersionLineFromThePluginMessages() {
		// Sets a message for hello.screen.version, makes s1 the current site and installs the
		// starter page there, so the screen can report its path.
		services.message(null, "hello.screen.version", "v{0} runs").current("s1").install("s1", HelloListener.WELCOME);
		// services fills the SitePages, RequestContext and Messages parameters alike.
		var screen = plugin.helloScreen(new PluginInfo(HelloPlugin.ID, "1.0.0", sites), plugin.helloListener(services),
				services, services, services);
		var model = new ExtendedModelMap();

		assertThat(screen.show(model)).isEqualTo(ConsoleScreen.LAYOUT_VIEW);
		assertThat(model).containsEntry("version", "v1.0.0 runs").containsEntry("starterPath", "/hello-welcome")
				.containsEntry(ConsoleScreen.CONTENT_TEMPLATE, "__plugin__/hello/screen");
	}

	@Test
	void failAtStartRefusesTheLifecycleBean() {
		// A direct call with true throws, and with false it returns the lifecycle hook.
		assertThatThrownBy(() -> plugin.helloLifecycle(true)).isInstanceOf(IllegalStateException.class);
		assertThat(plugin.helloLifecycle(false)).isInstanceOf(HelloLifecycle.class);
	}

	private static RouteRequest sign(String name) {
		return new RouteRequest(SITE, Locale.ENGLISH, "POST", "/hello/sign", null, null, null,
				Map.of("name", List.of(name)), null, null);
	}

	private static String text(RouteResponse response) {
		assertThat(response.status()).isEqualTo(200);
		// Asserts status 200 first, then decodes the body as UTF-8 and strips surrounding
		// whitespace.
		return new String(response.body(), StandardCharsets.UTF_8).strip();
	}

	private static PageView page(String html) {
		return new PageView(SITE, new PageMeta("p", "P", "", List.of(), Locale.ENGLISH, true, false),
				Locale.ENGLISH, null, html);
	}

	/**
	 * Serves the same map the writer filled; has lets the importer ask for a key before opening
	 * it.
	 */
	private static BackupReader reader(Map<String, byte[]> archive) {
		return new BackupReader() {
			@Override
			public boolean has(String key) {
				return archive.containsKey(key);
			}

			@Override
			public InputStream open(String key) {
				return new ByteArrayInputStream(archive.get(key));
			}
		};
	}
}
