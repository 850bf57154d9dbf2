/*
 * Writes one info log line when the host reports the plugin started, with its id, version and
 * install folder, and another when it is stopping; it keeps no state.
 */
package com.example.hello;

import mx.raldaro.runway.spi.model.PluginInfo;
import mx.raldaro.runway.spi.service.PluginLifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs the plugin's start and stop. */
public class HelloLifecycle implements PluginLifecycle {

	private static final Logger log = LoggerFactory.getLogger(HelloLifecycle.class);

	@Override
	public void started(PluginInfo self) {
		log.info("hello: plugin {} v{} started from {}", self.id(), self.version(), self.installDir());
	}

	@Override
	public void stopping() {
		log.info("hello: plugin stopping");
	}
}
