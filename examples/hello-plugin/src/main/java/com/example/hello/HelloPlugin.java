/*
 * Spring configuration that builds each plugin component and passes it the host services it needs.
 * One HelloSignatures bean is shared by the endpoints and the backup. One HelloListener is shared
 * by the event wiring and the console screen, so the screen shows the changes that listener heard.
 * Two app settings are read: max-signatures, default 100, and fail-at-start, default false. With
 * proxyBeanMethods false, each direct call of a bean method builds a new object, as the test's
 * calls do.
 */
package com.example.hello;

import mx.raldaro.runway.spi.BackupParticipant;
import mx.raldaro.runway.spi.ContentSource;
import mx.raldaro.runway.spi.ContentWidget;
import mx.raldaro.runway.spi.EndpointContributor;
import mx.raldaro.runway.spi.HeadContributor;
import mx.raldaro.runway.spi.PageQualityCheck;
import mx.raldaro.runway.spi.model.PluginInfo;
import mx.raldaro.runway.spi.service.AccessCheck;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginLifecycle;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.PluginSiteFiles;
import mx.raldaro.runway.spi.service.RequestContext;
import mx.raldaro.runway.spi.service.SiteEventListener;
import mx.raldaro.runway.spi.service.SitePages;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The plugin's main class ({@code mainClass} in plugin.yml). The host registers it as bean
 * {@code plugin:hello} and collects the beans below by their SPI type. Every bean name starts with
 * the plugin id, since plugins share the host's bean namespace.
 */
@Configuration(proxyBeanMethods = false)
public class HelloPlugin {

	/** The plugin id, as in plugin.yml; also the key of its content source, endpoints and backup data. */
	public static final String ID = "hello";

	/**
	 * maxSignatures caps the names kept per site. The test passes 2, so a third signature pushes
	 * out the first.
	 */
	@Bean
	HelloSignatures helloSignatures(PluginSiteFiles files,
			@Value("${runway.plugin.hello.max-signatures:100}") int maxSignatures) {
		return new HelloSignatures(files, maxSignatures);
	}

	@Bean
	ContentSource helloSource(PluginSettings settings) {
		return new HelloSource(settings);
	}

	@Bean
	ContentWidget helloCard() {
		return new HelloCard();
	}

	@Bean
	EndpointContributor helloEndpoints(HelloSignatures signatures, AccessCheck access) {
		return new HelloEndpoints(signatures, access);
	}

	@Bean
	HeadContributor helloHead() {
		return new HelloHead();
	}

	@Bean
	PageQualityCheck helloHeadingCheck() {
		return new HelloHeadingCheck();
	}

	/**
	 * Gets the same HelloSignatures as the endpoints, so what it exports and imports is the file
	 * they read and write.
	 */
	@Bean
	BackupParticipant helloBackup(HelloSignatures signatures) {
		return new HelloBackup(signatures);
	}

	/**
	 * Declared as HelloListener rather than only SiteEventListener, so HelloScreen can take it and
	 * read its counters.
	 */
	@Bean
	HelloListener helloListener(SitePages pages) {
		return new HelloListener(pages);
	}

	/**
	 * The lifecycle hook. With the app setting {@code fail-at-start} on, this bean refuses to be
	 * created, so the server's start fails and it quarantines the plugin.
	 */
	@Bean
	PluginLifecycle helloLifecycle(@Value("${runway.plugin.hello.fail-at-start:false}") boolean failAtStart) {
		// Throwing, rather than returning null, makes the bean's creation itself fail.
		if (failAtStart) {
			throw new IllegalStateException("the hello plugin's app setting fail-at-start is on");
		}
		return new HelloLifecycle();
	}

	@Bean
	HelloScreen helloScreen(PluginInfo info, HelloListener listener, SitePages pages, RequestContext request,
			Messages messages) {
		return new HelloScreen(info, listener, pages, request, messages);
	}
}
