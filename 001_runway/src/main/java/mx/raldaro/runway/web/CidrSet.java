package mx.raldaro.runway.web;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Immutable IP/CIDR allowlist.
 *
 * <p>Plain literals are exact host IPs ({@code 10.0.0.7}); CIDR blocks cover networks
 * ({@code 192.168.0.0/16}). IPv4 and IPv6 entries only match addresses of their own family; an
 * IPv4-mapped IPv6 literal is treated as its IPv4 address.
 *
 * <p>Address literals only: hostnames are rejected rather than resolved, so matching never
 * does a DNS lookup.
 */
public final class CidrSet {

  private static final int MAPPED_BITS = 96;

  private record Prefix(byte[] network, int bits) {}

  private final List<Prefix> prefixes;

  /**
   * Result of {@link #parse}: the parsed set plus the raw entries that were not usable as
   * IP literals (null and blank entries included).
   */
  public record Parsed(CidrSet set, List<String> rejected) {}

  private CidrSet(List<Prefix> prefixes) {
    this.prefixes = prefixes;
  }

  /** Parses the entries, silently dropping any that aren't usable. */
  public static CidrSet of(List<String> entries) {
    return parse(entries).set();
  }

  /**
   * Parses the entries and reports the rejected ones, so the caller can decide how to treat them.
   * A null list yields an empty set.
   */
  public static Parsed parse(List<String> entries) {
    List<Prefix> prefixes = new ArrayList<>();
    List<String> rejected = new ArrayList<>();
    if (entries != null) {
      for (String entry : entries) {
        Prefix prefix = tryParse(entry);
        if (prefix == null) {
          rejected.add(entry);
        } else {
          prefixes.add(prefix);
        }
      }
    }
    // Both lists are copied unmodifiable, so neither the set nor the rejected entries change after
    // parsing.
    return new Parsed(new CidrSet(List.copyOf(prefixes)), List.copyOf(rejected));
  }

  public boolean isEmpty() {
    return prefixes.isEmpty();
  }

  /**
   * True when the list covers an entire address family ({@code 0.0.0.0/0} or {@code ::/0});
   * such an entry trusts every source and makes the individual check moot.
   */
  public boolean hasCatchAll() {
    // ranges merged per family: a full cover may come from several prefixes
    // (e.g. 0.0.0.0/1 + 128.0.0.0/1), not only one /0
    return coversFamily(4) || coversFamily(16);
  }

  private boolean coversFamily(int length) {
    List<BigInteger[]> ranges = new ArrayList<>();
    for (Prefix prefix : prefixes) {
      if (prefix.network().length != length) {
        continue;
      }
      int hostBits = length * 8 - prefix.bits();
      // network address
      BigInteger start =
          new BigInteger(1, prefix.network()).shiftRight(hostBits).shiftLeft(hostBits);
      ranges.add(new BigInteger[] {start, start.add(BigInteger.ONE.shiftLeft(hostBits))});
    }
    ranges.sort((a, b) -> a[0].compareTo(b[0]));
    BigInteger covered = BigInteger.ZERO;
    for (BigInteger[] range : ranges) {
      // Ranges are sorted by start, and covered is the exclusive end of the unbroken run from
      // zero. A start beyond it leaves a hole that no later range can fill.
      if (range[0].compareTo(covered) > 0) {
        return false; // gap before this range: family not fully covered
      }
      covered = covered.max(range[1]);
    }
    // Full cover means the run reaches 2^32 for IPv4 or 2^128 for IPv6. A family with no entries
    // stays at zero and yields false.
    return covered.equals(BigInteger.ONE.shiftLeft(length * 8));
  }

  /** True when {@code ip} falls inside (or equals, for plain literals) any entry. */
  public boolean contains(String ip) {
    byte[] address = literalBytes(ip);
    if (address == null) {
      return false;
    }
    for (Prefix prefix : prefixes) {
      // The length check keeps IPv4 entries from matching IPv6 addresses and the reverse. Mapped
      // IPv6 input already arrives as 4 bytes.
      if (prefix.network().length == address.length
          && matches(prefix.network(), address, prefix.bits())) {
        return true;
      }
    }
    return false;
  }

  private static Prefix tryParse(String entry) {
    if (entry == null) {
      return null;
    }
    String text = entry.trim();
    if (text.isEmpty()) {
      return null;
    }
    int slash = text.indexOf('/');
    byte[] address = literalBytes(slash < 0 ? text : text.substring(0, slash));
    if (address == null) {
      return null;
    }
    int maxBits = address.length * 8;
    if (slash < 0) {
      // A plain literal is a /32 or /128, so only that exact host matches.
      return new Prefix(address, maxBits);
    }
    int bits;
    try {
      bits = Integer.parseInt(text.substring(slash + 1).trim());
    } catch (NumberFormatException e) {
      return null;
    }
    // An IPv4-mapped IPv6 literal parses to its 4-byte IPv4 address, so "::ffff:C0A8:0/112"
    // means 192.168.0.0/16: shift the prefix length out of the 128-bit space.
    if (address.length == 4 && text.substring(0, slash).indexOf(':') >= 0) {
      // A mapped literal's length counts over 128 bits, but the address is 4 bytes. For example,
      // "::ffff:c0a8:0/112" becomes 112 − 96 = 16. A mapped prefix under /96 turns negative and is
      // rejected below.
      bits -= MAPPED_BITS;
    }
    return bits >= 0 && bits <= maxBits ? new Prefix(address, bits) : null;
  }

  /**
   * IP literal parser that never touches DNS. A scope id ({@code %eth0}) is dropped before
   * parsing.
   */
  private static byte[] literalBytes(String ip) {
    if (ip == null) {
      return null;
    }
    String text = ip.trim();
    int zone = text.indexOf('%');
    if (zone >= 0) {
      // "fe80::1%eth0" parses and matches as fe80::1.
      text = text.substring(0, zone);
    }
    if (text.isEmpty()) {
      return null;
    }
    try {
      // ofLiteral only accepts IP literals and throws for anything else, hostnames included.
      return InetAddress.ofLiteral(text).getAddress();
    } catch (RuntimeException notALiteral) {
      return null;
    }
  }

  private static boolean matches(byte[] network, byte[] address, int bits) {
    int fullBytes = bits / 8;
    for (int i = 0; i < fullBytes; i++) {
      if (network[i] != address[i]) {
        return false;
      }
    }
    int remaining = bits % 8;
    if (remaining == 0) {
      return true;
    }
    // The mask keeps the top "remaining" bits of the partial byte. For example, /20 gives
    // fullBytes 2, remaining 4 and mask 0xF0.
    int mask = (0xFF << (8 - remaining)) & 0xFF;
    return (network[fullBytes] & mask) == (address[fullBytes] & mask);
  }
}
