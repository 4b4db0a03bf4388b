/*
 * Wraps one private SharedPreferences file, picked by the constructor's kind, and serves several
 * stores from it. These are device identity (an installation UUID, an Ed25519 seed, and a device
 * name and MAC address derived from them), trusted-sender records, casting settings and
 * update-check results. Sender records are stored as '|'-joined strings in a string set and are
 * parsed back, validated and sorted on every read. Read-modify-write of the sender list runs under
 * a static lock shared by all instances. Lazily created identity values are guarded by the
 * preferences object's own monitor.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public final class PreferencesStore {
    /**
     * Static, so every instance serializes sender-list changes on one monitor; LOCK refers to the
     * same object.
     */
    public static final Object lock = new Object();
    public static final Object LOCK = lock;

    public final SharedPreferences preferences;

    /**
     * kind 1 selects the sender file, 2 the settings file and 3 the update-check file via the
     * application context. Any other value selects the identity file. All are opened with mode 0
     * (private).
     */
    public PreferencesStore(Context context, int kind) {
        switch (kind) {
            case 1:
                SharedPreferences sharedPreferences = context.getSharedPreferences("ralsatro_trusted_senders", 0);
                MediaUtil.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
                this.preferences = sharedPreferences;
                return;
            case 2:
                MediaUtil.checkParameterNotNull(context, "context");
                SharedPreferences preferences = context.getSharedPreferences("ralsatro_settings", 0);
                this.preferences = preferences;
                return;
            case 3:
                this.preferences = context.getApplicationContext().getSharedPreferences("ralsatro_update_check", 0);
                return;
            default:
                MediaUtil.checkParameterNotNull(context, "context");
                SharedPreferences identityPreferences = context.getSharedPreferences("ralsatro_identity", 0);
                this.preferences = identityPreferences;
                return;
        }
    }

    /**
     * Splits on '|' and URL-decodes each piece as UTF-8. The result must have exactly five fields,
     * and the first must be 64 lowercase hex characters. Any exception, including a bad escape, a
     * failed requirement or a non-numeric timestamp, is caught and turned into null, so callers
     * simply skip the record.
     */
    public static TrustedSender parseSenderRecord(String str) {
        Object result;
        try {
            Iterable parts = StringUtils.splitOn(str, new char[]{'|'}, 0, 6);
            ArrayList arrayList = new ArrayList(CollectionHelpers.collectionSize(parts));
            Iterator it = parts.iterator();
            while (it.hasNext()) {
                arrayList.add(URLDecoder.decode((String) it.next(), "UTF-8"));
            }
            if (arrayList.size() != 5 || !Pattern.compile("[0-9a-f]{64}").matcher((CharSequence) arrayList.get(0)).matches()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String identityHash = (String) arrayList.get(0);
            String deviceName = (String) arrayList.get(1);
            String protocol = (String) arrayList.get(2);
            String address = (String) arrayList.get(3);
            String timestamp = (String) arrayList.get(4);
            MediaUtil.checkNotNullExpressionValue(timestamp, "get(...)");
            // The fifth field must parse as a long; otherwise NumberFormatException is caught
            // below and the record is dropped.
            result = new TrustedSender(identityHash, deviceName, protocol, address, Long.parseLong(timestamp));
        } catch (Throwable th) {
            result = new Failure(th);
        }
        if (result instanceof Failure) {
            return null;
        }
        return (TrustedSender) result;
    }

    /**
     * Digests the UTF-8 bytes with SHA-256 and joins them with no separator. The result is what
     * identityHash is compared against.
     */
    public static String sha256Hex(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(str.getBytes(TextCharsets.UTF_8));
            MediaUtil.checkNotNullExpressionValue(digest, "digest(...)");
            return ByteArrays.joinToString(digest, "", new ElementTransform(18));
        } catch (Throwable th) {
            // Checked exceptions such as NoSuchAlgorithmException pass through unwrapped.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Reads the stored seed and keeps it only if it decodes to exactly 32 bytes. Otherwise it
     * makes 32 fresh bytes with SecureRandom and stores them. Once a valid seed exists, every call
     * rebuilds the same key from it.
     */
    public Ed25519PrivateKeyParameters getEd25519Key() {
        byte[] bArr;
        SharedPreferences sharedPreferences = this.preferences;
        MediaUtil.checkNotNullExpressionValue(sharedPreferences, "preferences");
        // Holding the preferences monitor keeps two threads from each generating and storing a
        // different seed.
        synchronized (sharedPreferences) {
            String string = this.preferences.getString("airplay_ed25519_seed", null);
            if (string != null) {
                bArr = Encodings.decodeBytes(string);
                if (bArr == null || bArr.length != 32) {
                    bArr = null;
                }
            } else {
                bArr = null;
            }
            if (bArr == null) {
                bArr = new byte[32];
                new SecureRandom().nextBytes(bArr);
                // commit writes synchronously, so the seed is persisted before the key built from
                // it is handed out. A replaced malformed seed is overwritten.
                this.preferences.edit().putString("airplay_ed25519_seed", ByteArrays.joinToString(bArr, "", new ByteFormatLambda(17))).commit();
            }
        }
        return new Ed25519PrivateKeyParameters(bArr, 0);
    }

    public String getPublicKeyString() {
        byte[] bArr = new byte[32];
        // Copies the first 32 bytes of the encoded public key, which is the full length of an
        // Ed25519 public key.
        byte[] publicKey = getEd25519Key().generatePublicKey().getEncoded();
        System.arraycopy(publicKey, 0, bArr, 0, bArr.length);
        return ByteArrays.joinToString(bArr, "", new ByteFormatLambda(14));
    }

    public String getDeviceName() {
        String string = this.preferences.getString("device_name", null);
        // A stored name that normalizes to null falls back to the generated name, which is
        // returned but not saved.
        String sanitizedName = string != null ? DeviceNames.normalize(string) : null;
        return sanitizedName == null ? generateDeviceName() : sanitizedName;
    }

    /**
     * Keeps only the letters and digits of the installation id, takes the first six and
     * upper-cases them. For example, an id starting "1a2b3c4d-" yields "1A2B3C" after the fixed
     * prefix. The trailing takeLast(6) leaves a string of six or fewer characters unchanged.
     */
    public String generateDeviceName() {
        String installationId = getInstallationId();
        StringBuilder sb = new StringBuilder();
        int length = installationId.length();
        for (int i = 0; i < length; i++) {
            char charAt = installationId.charAt(i);
            if (Character.isLetterOrDigit(charAt)) {
                sb.append(charAt);
            }
        }
        String letters = sb.toString();
        MediaUtil.checkNotNullExpressionValue(letters, "toString(...)");
        String upperCase = StringUtils.takeFirst(6, letters).toUpperCase(Locale.ROOT);
        MediaUtil.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        return Support.concatStrings("KESTRELCAST-", StringUtils.takeLast(6, upperCase));
    }

    /**
     * The UUID is created once and saved with apply. apply updates the in-memory map at once, so
     * later calls in the process see the same id. The generated device name and the MAC address
     * both derive from this id.
     */
    public String getInstallationId() {
        SharedPreferences sharedPreferences = this.preferences;
        MediaUtil.checkNotNullExpressionValue(sharedPreferences, "preferences");
        String string;
        synchronized (sharedPreferences) {
            string = this.preferences.getString("installation_id", null);
            if (string == null) {
                string = UUID.randomUUID().toString();
                this.preferences.edit().putString("installation_id", string).apply();
                MediaUtil.checkNotNullExpressionValue(string, "also(...)");
            }
        }
        return string;
    }

    /**
     * Returns false when the source has no identity or no records exist. Otherwise it is true when
     * any stored identityHash equals the SHA-256 hex of the source's identityKey.
     */
    public boolean isTrustedSender(CastingSource castingSource) {
        MediaUtil.checkParameterNotNull(castingSource, "source");
        if (castingSource.hasIdentity) {
            List trustedSenders = getTrustedSenders();
            if (!trustedSenders.isEmpty()) {
                Iterator it = trustedSenders.iterator();
                do {
                    if (!it.hasNext()) {
                        return false;
                    }
                } while (!((TrustedSender) it.next()).identityHash.equals(sha256Hex(castingSource.identityKey)));
                return true;
            }
        }
        return false;
    }

    /**
     * Records that fail to parse are silently dropped, so a corrupted entry disappears from the
     * list. It is then lost from storage the next time the list is saved.
     */
    public List<TrustedSender> getTrustedSenders() {
        List sortedWith;
        synchronized (lock) {
            Set stringSet = this.preferences.getStringSet("verified_sender_records_v2", EmptySetHolder.INSTANCE);
            if (stringSet == null) {
                stringSet = EmptySetHolder.INSTANCE;
            }
            ArrayList arrayList = new ArrayList();
            Iterator it = stringSet.iterator();
            while (it.hasNext()) {
                TrustedSender parseSenderRecord = parseSenderRecord((String) it.next());
                if (parseSenderRecord != null) {
                    arrayList.add(parseSenderRecord);
                }
            }
            // Sorted afresh on every read because the string set keeps no order.
            sortedWith = Lists.sortedWith(new SortComparator(5), arrayList);
        }
        return sortedWith;
    }

    /**
     * Reads each setting with its default and normalizes as it goes. The A/V offset is rounded to
     * a multiple of 20 and clamped to -300..300: 47 gives 47/20 = 2.35, which rounds to 2 and
     * yields 40, while 1000 clamps to 300.
     */
    public CastingSettings loadSettings() {
        ApprovalMode mode;
        SharedPreferences sharedPreferences = this.preferences;
        boolean receiverEnabled = sharedPreferences.getBoolean("receiver_enabled", false);
        boolean autoStart = sharedPreferences.getBoolean("auto_start_after_boot", true);
        boolean background = sharedPreferences.getBoolean("background_mode", true);
        boolean lowLatency = sharedPreferences.getBoolean("low_latency_interaction", false);
        int rawAvSyncOffsetMs = sharedPreferences.getInt("airplay_av_sync_offset_ms", 0);
        float f = rawAvSyncOffsetMs;
        int clamp = Ranges.clamp(Preconditions.roundToInt(f / 20) * 20, -300, 300);
        String string = sharedPreferences.getString("casting_approval_mode", null);
        if (string != null) {
            ApprovalModeEntries entries = ApprovalMode.entries;
            entries.getClass();
            WrappedIterator wrappedIterator = new WrappedIterator(0, entries);
            Object candidate;
            while (true) {
                if (!wrappedIterator.hasNext()) {
                    candidate = null;
                    break;
                }
                candidate = wrappedIterator.next();
                // Matches the stored text against enum names exactly. A renamed or unknown value
                // falls back to FIRST_CONNECTION, as a missing one does.
                if (MediaUtil.objectsEqual(((ApprovalMode) candidate).name(), string)) {
                    break;
                }
            }
            ApprovalMode approvalMode = (ApprovalMode) candidate;
            if (approvalMode == null) {
                approvalMode = ApprovalMode.FIRST_CONNECTION;
            }
            mode = approvalMode;
        } else {
            mode = ApprovalMode.FIRST_CONNECTION;
        }
        boolean dlnaAllowAll = sharedPreferences.getBoolean("dlna_allow_all", false);
        ProtocolFlags protocolFlags = new ProtocolFlags(
                sharedPreferences.getBoolean("airplay_enabled", true),
                sharedPreferences.getBoolean("dlna_enabled", true),
                sharedPreferences.getBoolean("cast_enabled", true),
                sharedPreferences.getBoolean("miracast_enabled", false),
                sharedPreferences.getBoolean("windows_receiver_enabled", false));
        int airplayPort = sharedPreferences.getInt("airplay_port", 7000);
        int dlnaPort = sharedPreferences.getInt("dlna_port", 49152);
        int castPort = sharedPreferences.getInt("cast_port", 8009);
        // Ports outside 1024..65535 fall back to their defaults
        if (1024 > airplayPort || airplayPort >= 65536) {
            airplayPort = 7000;
        }
        if (1024 > dlnaPort || dlnaPort >= 65536) {
            dlnaPort = 49152;
        }
        if (1024 > castPort || castPort >= 65536) {
            castPort = 8009;
        }
        PortConfig portConfig = new PortConfig(airplayPort, dlnaPort, castPort);
        // After the per-port range fallback, any duplicate resets all three ports to 7000, 49152
        // and 8009. For example, airplay 8009 with cast 8009 gives a set of size 2.
        if (ActivityHelpers.toSet(new Integer[]{Integer.valueOf(portConfig.airplayPort), Integer.valueOf(portConfig.dlnaPort), Integer.valueOf(portConfig.castPort)}).size() != 3) {
            portConfig = new PortConfig(7000, 49152, 8009);
        }
        String storedSignalingUrl = sharedPreferences.getString("browser_cast_signaling_url", null);
        String defaultUrl = StringUtils.trim("wss://cast.kestrelcast.example/ws").toString();
        String storedUrl = storedSignalingUrl != null ? StringUtils.trim(storedSignalingUrl).toString() : null;
        if (storedUrl == null) {
            storedUrl = "";
        }
        return new CastingSettings(receiverEnabled, autoStart, background, lowLatency, clamp, mode, dlnaAllowAll, protocolFlags, portConfig, StringUtils.isBlank(defaultUrl) ? storedUrl : (!StringUtils.isBlank(storedUrl) && (!StringMatcher.startsWith(defaultUrl, "wss://", true) || !StringMatcher.startsWith(storedUrl, "ws://", true))) ? storedUrl : defaultUrl);
    }

    /**
     * Takes the first six bytes of SHA-256 of the installation id, so the address is stable for an
     * installation. It sets bit 0x02 (locally administered) and clears bit 0x01 (multicast) in the
     * first byte: 0x37 becomes 0x36. The bytes are joined with ':'.
     */
    public String generateMacAddress() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(getInstallationId().getBytes(TextCharsets.UTF_8));
            MediaUtil.checkNotNullExpressionValue(digest, "digest(...)");
            byte[] copyOf = Arrays.copyOf(digest, 6);
            MediaUtil.checkNotNullExpressionValue(copyOf, "copyOf(...)");
            copyOf[0] = (byte) ((copyOf[0] | 2) & 254);
            return ByteArrays.joinToString(copyOf, ":", new ByteFormatLambda(16));
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    public void recordIfTrusted(CastingSource castingSource) {
        MediaUtil.checkParameterNotNull(castingSource, "source");
        // The check and the write run under one lock so no removal can fall between them.
        // recordSender re-enters the same monitor, which Java allows.
        synchronized (lock) {
            if (isTrustedSender(castingSource)) {
                recordSender(castingSource);
            }
        }
    }

    /**
     * Does not take the lock itself; writers call it while holding lock. Being a set, identical
     * lines collapse and order is lost, and apply writes asynchronously.
     */
    public void saveTrustedSenders(List list) {
        SharedPreferences.Editor edit = this.preferences.edit();
        ArrayList arrayList = new ArrayList(CollectionHelpers.collectionSize(list));
        Iterator it = list.iterator();
        while (it.hasNext()) {
            TrustedSender trustedSender = (TrustedSender) it.next();
            // Field order must match the indices parseSenderRecord reads: hash, name, protocol,
            // address, timestamp.
            arrayList.add(Lists.joinToString(ArrayUtils.asList(trustedSender.identityHash, trustedSender.deviceName, trustedSender.protocol, trustedSender.address, String.valueOf(trustedSender.timestamp)), "|", null, null, new ElementTransform(19), 30));
        }
        edit.putStringSet("verified_sender_records_v2", Lists.toSet(arrayList)).apply();
    }

    /**
     * The A/V offset is normalized as on load. Ports and the signaling URL are stored as given and
     * only corrected when read back.
     */
    public void saveSettings(CastingSettings castingSettings) {
        MediaUtil.checkParameterNotNull(castingSettings, "settings");
        SharedPreferences.Editor edit = this.preferences.edit();
        SharedPreferences.Editor putBoolean = edit.putBoolean("receiver_enabled", castingSettings.receiverEnabled).putBoolean("auto_start_after_boot", castingSettings.autoStart).putBoolean("background_mode", castingSettings.background).putBoolean("low_latency_interaction", castingSettings.lowLatency);
        int i = castingSettings.avSyncOffsetMs;
        putBoolean.putInt("airplay_av_sync_offset_ms", Ranges.clamp(Preconditions.roundToInt((float) i / 20) * 20, -300, 300)).putString("casting_approval_mode", castingSettings.approvalMode.name()).putBoolean("dlna_allow_all", castingSettings.dlnaAllowAll).putBoolean("airplay_enabled", castingSettings.protocolFlags.airplay).putBoolean("dlna_enabled", castingSettings.protocolFlags.dlna).putBoolean("cast_enabled", castingSettings.protocolFlags.cast).putBoolean("miracast_enabled", castingSettings.protocolFlags.miracast).putBoolean("windows_receiver_enabled", castingSettings.protocolFlags.windows).putInt("airplay_port", castingSettings.ports.airplayPort).putInt("dlna_port", castingSettings.ports.dlnaPort).putInt("cast_port", castingSettings.ports.castPort).putString("browser_cast_signaling_url", castingSettings.signalingUrl).apply();
    }

    public void saveUpdateCheck(UpdateCheckResult updateCheckResult, long checkedAt) {
        // Stores the status by enum name, along with the version code, version name and the
        // caller's checkedAt value.
        this.preferences.edit().putString("decision", updateCheckResult.status.name()).putInt("version_code", updateCheckResult.info.versionCode).putString("version_name", updateCheckResult.info.versionName).putLong("checked_at", checkedAt).apply();
    }

    /**
     * Ignores sources without an identity. Otherwise it writes a fresh record for the source's
     * hash at the front of the list, with the current time, and keeps at most 99 other senders.
     */
    public void recordSender(CastingSource castingSource) {
        int i;
        MediaUtil.checkParameterNotNull(castingSource, "source");
        synchronized (lock) {
            if (castingSource.hasIdentity) {
                List trustedSenders = getTrustedSenders();
                String sha256Hex = sha256Hex(castingSource.identityKey);
                Iterator it = trustedSenders.iterator();
                Object next = null;
                // Ends with next set to the first record whose hash matches, or null if none does.
                loop1:
                while (true) {
                    boolean hasNext = it.hasNext();
                    // i is reused below as a flag for whether the incoming device name is
                    // non-blank.
                    i = 0;
                    next = null;
                    if (!hasNext) {
                        break;
                    }
                    do {
                        Object candidate = it.next();
                        if (((TrustedSender) candidate).identityHash.equals(sha256Hex)) {
                            next = candidate;
                            break loop1;
                        }
                    } while (it.hasNext());
                }
                TrustedSender trustedSender = (TrustedSender) next;
                String str = castingSource.sanitizedDeviceName;
                if (!StringUtils.isBlank(str)) {
                    i = 1;
                }
                // A blank incoming name keeps the previously stored name, or "" for a new sender.
                if (i == 0) {
                    str = trustedSender != null ? trustedSender.deviceName : null;
                    if (str == null) {
                        str = "";
                    }
                }
                // An "APPLE" label is recorded as "AirPlay"; any other source uses its protocol
                // enum name.
                String protocolName = MediaUtil.objectsEqual(castingSource.protocolLabel, "APPLE") ? "AirPlay" : castingSource.protocol.name();
                String address = castingSource.normalizedAddress;
                long currentTimeMillis = System.currentTimeMillis();
                List listOf = AtomicUpdaterBase.listOf(new TrustedSender(sha256Hex, str, protocolName, address, currentTimeMillis));
                ArrayList arrayList = new ArrayList();
                for (Object sender : trustedSenders) {
                    if (!((TrustedSender) sender).identityHash.equals(sha256Hex)) {
                        arrayList.add(sender);
                    }
                }
                // Trims from the end of the sorted list, so which senders are dropped depends on
                // SortComparator's order. 99 plus the new record makes 100, so takeLast below
                // removes nothing.
                while (arrayList.size() > 99) {
                    arrayList.remove(arrayList.size() - 1);
                }
                saveTrustedSenders(Lists.takeLast(100, Lists.plus(listOf, arrayList)));
            }
        }
    }

    public List<TrustedSender> loadTrustedSenders() {
        return getTrustedSenders();
    }

    /** Drops the sender with this identity hash; the others keep their records. */
    public void removeTrustedSender(TrustedSender sender) {
        // Reading, filtering and saving under the shared lock keeps a concurrent recordSender from
        // being overwritten.
        synchronized (lock) {
            ArrayList<TrustedSender> remaining = new ArrayList<>();
            for (TrustedSender candidate : getTrustedSenders()) {
                if (!candidate.identityHash.equals(sender.identityHash)) {
                    remaining.add(candidate);
                }
            }
            saveTrustedSenders(remaining);
        }
    }

    /** Forgets every trusted sender, including the hashes stored by older versions. */
    public void clearTrustedSenders() {
        synchronized (lock) {
            // Also removes the older key, so records in either format are gone. apply drops them
            // from memory at once and from disk later.
            this.preferences.edit().remove("verified_sender_records_v2").remove("trusted_sender_hashes").apply();
        }
    }

    /**
     * This and the following accessors are aliases; each settings read re-parses and re-normalizes
     * the stored values.
     */
    public CastingSettings load() {
        return loadSettings();
    }

    public CastingSettings getSettings() {
        return loadSettings();
    }

    public void save(CastingSettings settings) {
        saveSettings(settings);
    }

    public void setSettings(CastingSettings settings) {
        saveSettings(settings);
    }

    public String deviceName() {
        return getDeviceName();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write "throw".
        throw (T) thrown;
    }
}
