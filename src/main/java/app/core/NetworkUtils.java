package app.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;
import java.util.regex.Pattern;

/*
 * Utility methods for network-related fields.
 */
public abstract class NetworkUtils {
  public static final RegexPattern whitespacePattern = new RegexPattern("\\s+");

  /**
   * An ICE candidate line has its address at index 4 and "typ" followed by the type afterwards.
   * Fewer than 8 tokens cannot hold these. Matching is by prefix on each adjacent token pair.
   */
  public static boolean hasHostCandidateType(List<String> iceCandidate) {
    if (iceCandidate.size() < 8) return false;

    // Sliding windows of two tokens, advancing one token at a time.
    AtomicUpdaterBase.checkWindowSizeStep(2, 1);
    ArrayList<List<String>> pairs;
    if (iceCandidate instanceof RandomAccess) {
      int size = iceCandidate.size();
      // size % 1 is always 0, so the capacity is exactly size.
      int remainder = size % 1 == 0 ? 0 : 1;
      pairs = new ArrayList<>(remainder + size);
      for (int start = 0; start >= 0 && start < size; start++) {
        int pairSize = Math.min(2, size - start);
        // The last token has no partner, so 8 tokens give 7 pairs.
        if (pairSize < 2) break;
        ArrayList<String> pair = new ArrayList<>(pairSize);
        for (int offset = 0; offset < pairSize; offset++) {
          pair.add(iceCandidate.get(offset + start));
        }
        pairs.add(pair);
      }
    } else {
      pairs = new ArrayList<>();
      Iterator<String> iterator = iceCandidate.iterator();
      MediaUtil.checkParameterNotNull(iterator, "iterator");
      Iterator windows;
      // An empty list yields no windows.
      if (!iterator.hasNext()) {
        windows = java.util.Collections.emptyIterator();
      } else {
        // Windows of two tokens, stepping by one, without a partial last window.
        windows = kotlin.collections.CollectionsKt.windowed(iceCandidate, 2, 1, false).iterator();
      }
      while (windows.hasNext()) {
        pairs.add((List<String>) windows.next());
      }
    }

    for (List<String> pair : pairs) {
      if (StringMatcher.startsWith(pair.get(0), "typ") && StringMatcher.startsWith(pair.get(1), "host")) {
        return true;
      }
    }
    return false;
  }

  public static boolean isLocalMdnsName(String address) {
    // Matches a single label ending in ".local", with an optional trailing dot. "a1-b.local."
    // matches, but "a.b.local" does not.
    Pattern localMdnsPattern = Pattern.compile("^[a-z0-9-]+\\.local\\.?$", DeviceNames.patternFlags(2));
    MediaUtil.checkNotNullNamed(localMdnsPattern, "compile(...)");
    // A null address fails here instead of reaching the matcher.
    MediaUtil.checkParameterNotNull(address, "input");
    return localMdnsPattern.matcher(address).matches();
  }

  public static boolean isPrivateIpv4(String address) {
    if (address == null) return false;

    String trimmed = StringUtils.trim(address).toString();

    // Parts that don't parse as integers are dropped, so only addresses with exactly four numeric
    // parts pass the count check.
    Iterable parts = StringUtils.split(trimmed, new char[]{'.'}, 0, 6);
    List<Integer> octets = new ArrayList<>();
    for (String part : (Iterable<String>) parts) {
      Integer octet = IntegerParser.parseInteger(part);
      if (octet != null) {
        octets.add(octet);
      }
    }
    if (octets.size() != 4) return false;

    for (int octet : octets) {
      // Each octet must be between 0 and 255.
      if (octet < 0 || octet >= 256) return false;
    }

    int first = octets.get(0);
    int second = octets.get(1);

    return first == 10
        || first == 127
        || (first == 192 && second == 168)
        || (first == 172 && second >= 16 && second <= 31)
        || (first == 100 && second >= 64 && second <= 127);
  }

  /**
   * Replaces the address of an ice candidate header with supplied address, only if both are viable for substitution.
   */
  public static Candidate2 substituteAddress(Candidate2 candidate, String newAddress) {
    MediaUtil.checkParameterNotNull(candidate, "candidate");
    // The candidate is left unchanged unless the replacement is a private IPv4 address.
    if (!isPrivateIpv4(newAddress)) return candidate;

    String trimmedValue = StringUtils.trim(candidate.sdp).toString();
    List<String> address = Lists.newArrayList(whitespacePattern.split(trimmedValue));
    // Only host candidates whose address is an mDNS ".local" name are rewritten.
    if (hasHostCandidateType(address) && isLocalMdnsName(address.get(4))) {
      address.set(4, newAddress);
      // Tokens are rejoined with single spaces, so runs of whitespace in the original collapse.
      return Candidate2.withCandidateLine(candidate, Lists.joinToString(address, " ", null, null, null, 62));
    }
    return candidate;
  }

  /**
   * A candidate line split into fields: foundation, component, transport, priority, address, port,
   * "typ", type, then extension pairs. Fewer than 8 fields or no "typ" at index 6 is not one.
   */
  public static boolean isValidCandidate(List<String> fields) {
    return fields.size() >= 8 && "typ".equals(fields.get(6));
  }

  /** True for a host name (e.g. an mDNS ".local" name) rather than an IPv4 or IPv6 literal. */
  public static boolean isHostName(String address) {
    if (address == null || StringUtils.isBlank(address) || address.indexOf(':') >= 0) return false;
    return !Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){3}").matcher(address).matches();
  }
}
