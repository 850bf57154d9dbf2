package mx.raldaro.runway.spi.service;

/** Publishes a change to source content. */
public interface ContentChanges {

	/** Announces that an entry of a site's source changed. */
	void changed(String siteId, String source, String entryId);

}
