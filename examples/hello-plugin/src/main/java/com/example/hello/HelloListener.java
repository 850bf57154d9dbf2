/*
 * Reacts to host events. For a site created on this node and not restored from a backup, it
 * installs the WELCOME starter page through SitePages. For every catalog change caused by a page,
 * it bumps a counter and records site/slug. HelloScreen reads both values through pageChanges and
 * lastPageChange. They are kept in atomics, so the listener can write while the screen reads
 * without any locking. Both start empty each time the listener is built.
 */
package com.example.hello;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import mx.raldaro.runway.spi.model.CatalogChange;
import mx.raldaro.runway.spi.model.InstallResult;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;
import mx.raldaro.runway.spi.model.StarterPage;
import mx.raldaro.runway.spi.service.SiteEventListener;
import mx.raldaro.runway.spi.service.SitePages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs the plugin's starter page on each new site, and counts the page changes it hears
 * (shown on the plugin's console screen).
 */
public class HelloListener implements SiteEventListener {

	private static final Logger log = LoggerFactory.getLogger(HelloListener.class);

	/** The page the plugin offers each site. */
	static final StarterPage WELCOME = new StarterPage("hello-welcome", "/hello-welcome",
			Map.of("en", "Welcome", "es", "Bienvenida"), """
			<!DOCTYPE html>
			<html>
			<head>
			<title>Welcome</title>
			</head>
			<body>
			<header id="site-header"></header>
			<main id="content">
			  <h1>Welcome</h1>
			  <p>The hello plugin installed this page. Sign your name at <a href="/hello">/hello</a>.</p>
			</main>
			<footer id="site-footer"></footer>
			</body>
			</html>
			""", """
			<?xml version="1.0" encoding="UTF-8"?>
			<thlogic>
			  <attr sel="head" th:replace="~{${master} :: head}"/>
			  <attr sel="#site-header" th:replace="~{${master} :: #site-header}"/>
			  <attr sel="#site-footer" th:replace="~{${master} :: #site-footer}"/>
			</thlogic>
			""", false);

	private final SitePages pages;
	/**
	 * Counts only catalog changes with cause PAGE, from zero at construction; the test's single
	 * page event gives 1.
	 */
	private final AtomicInteger pageChanges = new AtomicInteger();
	/**
	 * Stays null until the first page change; HelloScreen shows that as "-".
	 */
	private final AtomicReference<String> lastPageChange = new AtomicReference<>();

	public HelloListener(SitePages pages) {
		this.pages = pages;
	}

	@Override
	public void onSiteLifecycle(SiteLifecycleEvent event) {
		// Only the node that created the site installs, and a restored site keeps its own pages.
		if (event.kind() != SiteLifecycleEvent.Kind.CREATED || !event.local() || event.fromBackup()) {
			// Any other kind, a remote node or a restore returns here. In the test, only the first
			// of three lifecycle events gets past this.
			return;
		}
		InstallResult result = pages.install(event.siteId(), WELCOME);
		// The result's outcome is only logged; nothing here reacts to it.
		log.info("hello: starter page on new site '{}': {} at {}", event.siteId(), result.outcome(), result.path());
	}

	@Override
	public void onCatalogChanged(CatalogChange change) {
		if (change.cause() != CatalogChange.Cause.PAGE) {
			return;
		}
		// The count is bumped before the last change is set, so a read between the two steps can
		// see a count that includes a change not yet recorded.
		pageChanges.incrementAndGet();
		lastPageChange.set(change.siteId() + "/" + change.id());
		log.info("hello: page '{}' of site '{}' changed", change.id(), change.siteId());
	}

	/** Page changes heard since start. */
	int pageChanges() {
		return pageChanges.get();
	}

	/** {@code site/slug} of the last page change heard, or null. */
	String lastPageChange() {
		return lastPageChange.get();
	}
}
