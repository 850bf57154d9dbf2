package mx.raldaro.runway.site;

/**
 * A site's public contact details — email, phone and address. An <em>optional</em> block: a site
 * with no {@code contact.yml} (or an empty one) has no contact details.
 *
 * @param email   the contact e-mail, or {@code null}
 * @param phone   the phone number, or {@code null}
 * @param address the postal address, or {@code null}
 */
public record SiteContact(String email, String phone, String address) {

    /** An empty contact block — no details set. */
    public static final SiteContact EMPTY = new SiteContact(null, null, null);

    /** @return whether every field is blank, i.e. there is nothing to publish */
    public boolean isEmpty() {
        // A whitespace-only field counts as blank, so a contact whose fields are all spaces is
        // empty and save deletes the file instead of writing it.
        return blank(email) && blank(phone) && blank(address);
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
