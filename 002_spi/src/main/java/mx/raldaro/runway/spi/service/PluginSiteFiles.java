package mx.raldaro.runway.spi.service;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import mx.raldaro.runway.spi.model.FileEntry;

/** Plugin-owned site-scoped file capability; paths are relative. */
public interface PluginSiteFiles {

	/**
	 * A file's content as text.
	 *
	 * @return the file's content, or empty
	 * @throws IOException when the read fails
	 */
	Optional<String> readText(String siteId, String relativePath) throws IOException;

	/**
	 * Writes a file's content as text.
	 *
	 * @throws IOException when the write fails
	 */
	void writeText(String siteId, String relativePath, String text) throws IOException;

	/**
	 * Deletes one file.
	 *
	 * @return whether a file was removed
	 */
	boolean delete(String siteId, String relativePath) throws IOException;

	/**
	 * Deletes a file or a whole directory subtree.
	 *
	 * @return whether anything was removed
	 */
	boolean deleteTree(String siteId, String relativePath) throws IOException;

	/** The entries inside a site-relative directory. */
	List<FileEntry> list(String siteId, String relativePath) throws IOException;

	/** Stats a file; empty when there is none. */
	Optional<FileEntry> stat(String siteId, String relativePath) throws IOException;
}
