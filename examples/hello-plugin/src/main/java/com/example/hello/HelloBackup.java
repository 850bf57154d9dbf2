/*
 * Copies a site's signatures text into its backup as a single UTF-8 entry, and on restore replaces
 * the site's signatures with that entry's text. The entry name comes from HelloSignatures.FILE,
 * and the participant key is HelloPlugin.ID.
 */
package com.example.hello;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import mx.raldaro.runway.spi.BackupParticipant;
import mx.raldaro.runway.spi.model.BackupReader;
import mx.raldaro.runway.spi.model.BackupWriter;
import mx.raldaro.runway.spi.model.SiteRef;

/** Puts a site's signatures in its backups ({@code plugin-data/hello/signatures.txt}) and restores them. */
public class HelloBackup implements BackupParticipant {

	private final HelloSignatures signatures;

	public HelloBackup(HelloSignatures signatures) {
		this.signatures = signatures;
	}

	@Override
	public String key() {
		return HelloPlugin.ID;
	}

	@Override
	public void export(BackupWriter out, SiteRef site) throws IOException {
		Optional<String> text = signatures.text(site.id());
		// A site with no signatures adds no entry to the backup, which is why import checks for
		// the entry first.
		if (text.isEmpty()) {
			return;
		}
		try (OutputStream entry = out.put(HelloSignatures.FILE)) {
			entry.write(text.get().getBytes(StandardCharsets.UTF_8));
		}
	}

	@Override
	public void importInto(BackupReader in, SiteRef site) throws IOException {
		// A backup without the entry leaves the site's current signatures untouched.
		if (!in.has(HelloSignatures.FILE)) {
			return;
		}
		try (InputStream entry = in.open(HelloSignatures.FILE)) {
			signatures.replace(site.id(), new String(entry.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
