/*
 * Collects static helpers: MPEG audio frame sizing from a 32-bit header, checking a signed
 * entitlement token, staging and launching an APK install, byte, varint and Base64 codecs, checked
 * and saturating long arithmetic, and null checks. verifyEntitlement decodes the token's three
 * dot-separated parts through decodeBase64Utf8 and decodeBase64, verifies the signature with the
 * key from getPublicKeyBytes, and reads numeric claims through getEntitlementLong.
 * installVerifiedApk relies on writeVerifiedApk to copy and re-check the APK before an Android 6
 * installer sees it. The null-check helpers throw through sanitizeStackTrace, so the first
 * remaining frame is the code that called into this class.
 */
package app.core;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.ralsatro.receiver.update.UpdateActivity;
import com.ralsatro.receiver.update.VerifiedUpdateFileProvider;

import androidx.media3.common.ParserException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.math.RoundingMode;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Declared abstract and holding only static members, so it is used without instances.
 */
public abstract class MediaUtil {
    public static CachedDigest cache;
    public static Boolean verifiedCache;
    public static final Object lock = new Object();
    public static final String[] mimeTypes = {"audio/mpeg-L1", "audio/mpeg-L2", "audio/mpeg"};
    public static final boolean supportsMpeg1;
    public static final boolean supportsMpeg2;
    public static final boolean supportsLayer3;
    /**
     * Sample rates in Hz indexed by the two sample-rate bits of an MPEG audio header;
     * computeFrameSize halves them for version 2 and quarters them for version 0, and index 3 is
     * rejected before lookup.
     */
    public static final int[] sampleRates = {44100, 48000, 32000};
    public static final int[] bitratesLayer1;
    public static final int[] bitratesLayer2;
    public static final int[] bitratesLayer3;
    public static final int[] bitratesLayer3Mpeg2;
    public static final int[] bitratesLowRate;
    public static final String[] motionPhotoAttributes = {"Camera:MotionPhoto", "GCamera:MotionPhoto", "Camera:MicroVideo", "GCamera:MicroVideo"};
    public static final String[] presentationTimestampAttributes = {"Camera:MotionPhotoPresentationTimestampUs", "GCamera:MotionPhotoPresentationTimestampUs",
            "Camera:MicroVideoPresentationTimestampUs", "GCamera:MicroVideoPresentationTimestampUs"};
    public static final String[] microVideoOffsetAttributes = {"Camera:MicroVideoOffset", "GCamera:MicroVideoOffset"};

    static {
        supportsMpeg1 = true;
        supportsMpeg2 = true;
        supportsLayer3 = true;
        // Each table holds 14 bitrates in bits per second for header bitrate indices 1 to 14, read
        // at bitrateIndex - 1 since indices 0 and 15 are rejected. computeFrameSize picks
        // bitratesLayer1 for layer bits 3 with version 3, bitratesLayer2 for layer bits 3
        // otherwise, bitratesLayer3 for version 3 with layer bits 2, bitratesLayer3Mpeg2 for
        // version 3 with layer bits 1, and bitratesLowRate for any other version with layer bits 1
        // or 2.
        bitratesLayer1 = new int[]{32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000, 320000, 352000, 384000, 416000, 448000};
        bitratesLayer2 = new int[]{32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000};
        bitratesLayer3 = new int[]{32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 384000};
        bitratesLayer3Mpeg2 = new int[]{32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000};
        bitratesLowRate = new int[]{8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000};
    }

    /**
     * Linear search of the half-open range [start, end); returns the first index holding value, or
     * -1 when none does or when start is not below end. There is no bounds check, so an end past
     * the array length throws ArrayIndexOutOfBoundsException once the scan reaches it.
     */
    public static int indexOfInRange(int[] array, int value, int start, int end) {
        while (start < end) {
            if (array[start] != value) {
                start++;
            } else {
                return start;
            }
        }
        return -1;
    }

    /**
     * Returns the byte length of the MPEG audio frame that starts with this 32-bit header, or -1
     * when the header is not a usable frame header. Worked example: 0xFFFB9064 has version 3,
     * layer bits 1, bitrate index 9 and sample-rate index 0, so it reads bitratesLayer3Mpeg2[8] =
     * 128000 and 44100 Hz, giving 144 * 128000 / 44100 = 417 with no padding byte.
     */
    public static int computeFrameSize(int header) {
        // -2097152 is 0xFFE00000, the eleven frame-sync bits; every one of them must be set.
        if ((header & -2097152) != -2097152) {
            return -1;
        }
        int version = (header >>> 19) & 3;
        // Version value 1 is reserved in the header, as is layer value 0 below; both mark invalid
        // input.
        if (version == 1) {
            return -1;
        }
        int layer = (header >>> 17) & 3;
        if (layer == 0) {
            return -1;
        }
        // Bitrate index 0 (free format) and 15 (invalid) both fall through to the final return of
        // -1.
        int bitrateIndex = (header >>> 12) & 15;
        if (bitrateIndex != 0) {
            if (bitrateIndex != 15) {
                boolean isLayer2 = true;
                int sampleRateIndex = (header >>> 10) & 3;
                if (sampleRateIndex == 3) {
                    return -1;
                }
                int sampleRate = sampleRates[sampleRateIndex];
                // Version 3 keeps the table rate, version 2 halves it and version 0 quarters it,
                // so sample-rate index 0 gives 44100, 22050 or 11025 Hz.
                if (version == 2) {
                    sampleRate /= 2;
                } else if (version == 0) {
                    sampleRate /= 4;
                }
                int padding = (header >>> 9) & 1;
                // Layer bits 3 size frames in four-byte slots, and the integer division happens
                // before the padding slot is added: version 3 at 32000 Hz with bitrate index 1
                // gives (32000 * 12 / 32000 + 0) * 4 = 48 bytes, or 52 with padding.
                if (layer == 3) {
                    return ((((version == 3 ? bitratesLayer1[bitrateIndex - 1] : bitratesLayer2[bitrateIndex - 1]) * 12) / sampleRate) + padding) * 4;
                }
                int tableRate;
                if (version == 3) {
                    if (layer != 2) {
                        isLayer2 = false;
                    }
                    tableRate = isLayer2 ? bitratesLayer3[bitrateIndex - 1] : bitratesLayer3Mpeg2[bitrateIndex - 1];
                } else {
                    tableRate = bitratesLowRate[bitrateIndex - 1];
                }
                int bitrate = tableRate;
                // The multiplier is 72 only when version is not 3 and layer bits are 1, which
                // halves the size of those frames against the 144 used elsewhere.
                int multiplier = version == 3 ? 144 : layer == 1 ? 72 : 144;
                return ((multiplier * bitrate) / sampleRate) + padding;
            }
        }
        return -1;
    }

    /**
     * Maps a level code to a fixed limit by lookup; codes 5 to 12, 14 to 18, 20 and 30 are known,
     * and every other code, including 13 and 19, gives -2147483647 (Integer.MIN_VALUE + 1). Some
     * codes share a value, such as 6 and 18 at 768000.
     */
    public static int levelToLimit(int level) {
        if (level == 20) {
            return 63750;
        }
        if (level == 30) {
            return 2250000;
        }
        switch (level) {
            case 5:
                return 80000;
            case 6:
                return 768000;
            case 7:
                return 192000;
            case 8:
                return 2250000;
            case 9:
                return 40000;
            case 10:
                return 100000;
            case 11:
                return 16000;
            case 12:
                return 7000;
            // The nested switch is reached only for codes outside 5 to 12.
            default:
                switch (level) {
                    case 14:
                        return 3062500;
                    case 15:
                        return 8000;
                    case 16:
                        return 256000;
                    case 17:
                        return 336000;
                    case 18:
                        return 768000;
                    default:
                        return -2147483647;
                }
        }
    }

    // Splits the input into 16-bit halves and writes a signed window digit at each bit position where one starts.
    public static void encodeBitStream(int[] input, int shift, byte[] output) {
        // intBuffer holds two words per input int: the even slot is the int itself, the odd slot
        // is its upper 16 bits with the next int's lower 16 bits above them. The low 16 bits of
        // the words thus cover the input in order, while the upper bits let a window that starts
        // near bit 15 read on into the following bits.
        int[] intBuffer = new int[(input.length * 2)];
        // The top word is extended with the sign of the last input int, 0 or -1, so the number is
        // read as two's complement past its end.
        int previous = input[input.length - 1] >> 31;
        int inIndex = input.length;
        int outIndex = intBuffer.length;
        while (--inIndex >= 0) {
            int val = input[inIndex];
            intBuffer[outIndex - 1] = (previous << 16) | (val >>> 16);
            outIndex -= 2;
            intBuffer[outIndex] = val;
            previous = val;
        }
        // availBits moves the window's low shift bits to the top of an int so that shifting back
        // arithmetically sign-extends them. With shift 4, a window ending in 1011 gives digit -5
        // and sets prevBit to 1, while one ending in 0111 gives 7 and leaves prevBit at 0.
        int availBits = 32 - shift;
        int outOff = 0;
        int bit = 0;
        int prevBit = 0;
        while (outOff < intBuffer.length) {
            int word = intBuffer[outOff];
            while (bit < 16) {
                int shifted = word >>> bit;
                // A bit equal to prevBit, the carry left by a negative digit, yields a zero digit
                // and its output slot is left as it was; output needs one entry per bit position,
                // 32 * input.length in all.
                if ((shifted & 1) == prevBit) {
                    bit++;
                    continue;
                }
                // Setting the low bit makes every written digit odd.
                int digit = (shifted | 1) << availBits;
                output[(outOff << 4) + bit] = (byte) (digit >> availBits);
                // After a nonzero digit the next shift - 1 positions are skipped, so nonzero
                // digits are at least shift positions apart.
                bit += shift;
                prevBit = digit >>> 31;
            }
            outOff++;
            // A window that ran past bit 15 carries its overshoot into the next word.
            bit -= 16;
        }
    }

    /**
     * Returns the verified entitlement, or null when anything fails: every exception thrown in the
     * try, from a malformed part to a bad signature or a passed cache expiry, becomes a
     * FailureResult and is dropped at the end. The header is checked and the signature verified
     * before the payload is parsed, so payload JSON is read only after the signature matches.
     * nowMillis is the caller's clock.
     */
    public static VerifiedEntitlement verifyEntitlement(String signedToken, String installationId, long nowMillis) {
        Object result;
        try {
            // The token must split on '.' into exactly three parts, header, payload and signature,
            // each decoded with the URL-safe Base64 alphabet.
            List parts = StringExt.split(signedToken, new char[]{'.'}, 0, 6);
            if (parts.size() != 3) {
                throw new IllegalArgumentException("Invalid signed entitlement format");
            }
            StreamParser headerParser = new StreamParser(decodeBase64Utf8((String) parts.get(0)));
            JsonValue headerElement = headerParser.parseValue();
            headerParser.skipWhitespace();
            // Exactly one JSON value may appear; anything after it besides whitespace rejects the
            // token.
            if (!headerParser.isAtEnd()) {
                throw new IllegalArgumentException("Trailing JSON data");
            }
            // The header must be a JSON object; objectOrNull yields null for any other value.
            Map headerObject = KotlinSupport.objectOrNull(headerElement);
            if (headerObject == null) {
                throw new IllegalStateException("Invalid signed entitlement header");
            }
            JsonValue algorithmElement = (JsonValue) headerObject.get("alg");
            String algorithm = algorithmElement != null ? KotlinSupport.stringOrNull(algorithmElement) : null;
            // Both header fields must be present strings with these exact values; a missing field
            // gives null, which never equals them.
            if (!areEqual(algorithm, "RS256")) {
                throw new IllegalArgumentException("Unsupported entitlement algorithm");
            }
            JsonValue typeElement = (JsonValue) headerObject.get("typ");
            String tokenType = typeElement != null ? KotlinSupport.stringOrNull(typeElement) : null;
            if (!areEqual(tokenType, "RALSATRO-ENTITLEMENT")) {
                throw new IllegalArgumentException("Unsupported entitlement token type");
            }
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The key bytes from getPublicKeyBytes are read as X.509 SubjectPublicKeyInfo for an
            // RSA key.
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(getPublicKeyBytes()));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            Object headerPart = parts.get(0);
            Object payloadPart = parts.get(1);
            // The signed bytes are the two encoded parts exactly as they appear in the token,
            // joined by '.', not the decoded JSON; re-encoding them would change the bytes and
            // fail verification.
            byte[] bytes = (headerPart + "." + payloadPart).getBytes(TextCharsets.SIGNATURE_CHARSET);
            checkNotNullExpressionValue(bytes, "getBytes(...)");
            signature.update(bytes);
            // A mismatching signature makes verify return false, which is turned into an exception
            // here so it also ends in null.
            boolean verifyResult = signature.verify(decodeBase64((String) parts.get(2), true));
            if (!verifyResult) {
                throw new IllegalArgumentException("Invalid entitlement signature");
            }
            StreamParser payloadParser = new StreamParser(decodeBase64Utf8((String) parts.get(1)));
            JsonValue payloadValue = payloadParser.parseValue();
            payloadParser.skipWhitespace();
            if (!payloadParser.isAtEnd()) {
                throw new IllegalArgumentException("Trailing JSON data");
            }
            Map payloadObject = KotlinSupport.objectOrNull(payloadValue);
            if (payloadObject == null) {
                throw new IllegalStateException("Invalid signed entitlement payload");
            }
            JsonValue installationElement = (JsonValue) payloadObject.get("installation_id");
            String installationValue = installationElement != null ? KotlinSupport.stringOrNull(installationElement) : null;
            // installation_id must equal the caller's id exactly; a missing field passes only when
            // installationId is itself null.
            if (!areEqual(installationValue, installationId)) {
                throw new IllegalArgumentException("Entitlement installation mismatch");
            }
            long issuedAtEpochMillis = getEntitlementLong("issued_at_epoch_millis", payloadObject);
            long cacheExpiresAtEpochMillis = getEntitlementLong("cache_expires_at_epoch_millis", payloadObject);
            // Issue time must be strictly before cache expiry, and nowMillis strictly before cache
            // expiry; nowMillis is not compared with the issue time. With issued 1000 and expiry
            // 5000, now 4999 passes and now 5000 fails.
            if (issuedAtEpochMillis >= cacheExpiresAtEpochMillis) {
                throw new IllegalArgumentException("Invalid signed entitlement time range");
            }
            if (nowMillis >= cacheExpiresAtEpochMillis) {
                throw new IllegalArgumentException("Signed entitlement cache expired");
            }
            // valid_until_epoch_millis is optional: a missing or non-number value leaves it null,
            // and a number is truncated toward zero by the cast without the range checks of
            // getEntitlementLong.
            JsonValue validUntilElement = (JsonValue) payloadObject.get("valid_until_epoch_millis");
            Long validUntilEpochMillis = null;
            if (validUntilElement != null) {
                Double validUntilValue = KotlinSupport.doubleOrNull(validUntilElement);
                if (validUntilValue != null) {
                    validUntilEpochMillis = (long) validUntilValue.doubleValue();
                }
            }
            JsonValue kindElement = (JsonValue) payloadObject.get("kind");
            String kindValue = kindElement != null ? KotlinSupport.stringOrNull(kindElement) : null;
            if (kindValue == null) {
                throw new IllegalStateException("Missing entitlement field: kind");
            }
            // kind, status and source are required strings that must match an enum constant name
            // exactly, case included; missing and unknown values throw different messages, though
            // both end in null.
            ProductType kind = null;
            for (ProductType candidate : ProductType.values()) {
                if (areEqual(candidate.name(), kindValue)) {
                    kind = candidate;
                    break;
                }
            }
            if (kind == null) {
                StringBuilder sb3 = new StringBuilder();
                sb3.append("Invalid entitlement field: ");
                sb3.append("kind");
                throw new IllegalStateException(sb3.toString());
            }
            JsonValue statusElement = (JsonValue) payloadObject.get("status");
            String statusValue = statusElement != null ? KotlinSupport.stringOrNull(statusElement) : null;
            if (statusValue == null) {
                StringBuilder sb7 = new StringBuilder();
                sb7.append("Missing entitlement field: ");
                sb7.append("status");
                throw new IllegalStateException(sb7.toString());
            }
            EntitlementState entitlementState = null;
            for (EntitlementState candidate : EntitlementState.values()) {
                if (areEqual(candidate.name(), statusValue)) {
                    entitlementState = candidate;
                    break;
                }
            }
            if (entitlementState == null) {
                StringBuilder sb4 = new StringBuilder();
                sb4.append("Invalid entitlement field: ");
                sb4.append("status");
                throw new IllegalStateException(sb4.toString());
            }
            JsonValue sourceElement = (JsonValue) payloadObject.get("source");
            String sourceValue = sourceElement != null ? KotlinSupport.stringOrNull(sourceElement) : null;
            if (sourceValue == null) {
                StringBuilder sb5 = new StringBuilder();
                sb5.append("Missing entitlement field: ");
                sb5.append("source");
                throw new IllegalStateException(sb5.toString());
            }
            EntitlementSource entitlementSource = null;
            for (EntitlementSource candidate : EntitlementSource.values()) {
                if (areEqual(candidate.name(), sourceValue)) {
                    entitlementSource = candidate;
                    break;
                }
            }
            if (entitlementSource == null) {
                StringBuilder sb6 = new StringBuilder();
                sb6.append("Invalid entitlement field: ");
                sb6.append("source");
                throw new IllegalStateException(sb6.toString());
            }
            // revision is read only while building the result, so a missing or negative revision
            // still fails the whole token after every other check has passed.
            EntitlementInfo details = new EntitlementInfo(kind, entitlementState, entitlementSource, validUntilEpochMillis);
            result = new VerifiedEntitlement(details, getEntitlementLong("revision", payloadObject), issuedAtEpochMillis,
                    cacheExpiresAtEpochMillis, nowMillis);
        } catch (Throwable e) {
            result = new FailureResult(e);
        }
        // result is a FailureResult exactly when something in the try threw.
        return (VerifiedEntitlement) (result instanceof FailureResult ? null : result);
    }

    /**
     * Opens a package installer for an APK held in the app's update storage and reports which
     * screen it opened; it throws instead when the file is elsewhere or legacy staging fails. On
     * Android 8 and later without install permission it opens the unknown-sources settings screen
     * and returns before any install intent is built, so installing takes another call after the
     * user grants it.
     */
    public static InstallResult installVerifiedApk(UpdateActivity updateActivity, File apkFile) throws IOException, NoSuchAlgorithmException {
        Uri fileProviderUri;
        Intent installIntent;
        InstallUriMode installUriMode;
        File installerDir;
        long length;
        boolean legacyInstaller = false;
        checkNotNullParameter(apkFile, "apk");
        File cacheDir = updateActivity.getCacheDir();
        checkNotNullExpressionValue(cacheDir, "getCacheDir(...)");
        String apkName = apkFile.getName();
        checkNotNullExpressionValue(apkName, "getName(...)");
        // The APK is accepted only if its canonical path equals the canonical path UpdateFiles
        // resolves for its name in the cache directory, so a path that resolves elsewhere does not
        // match; a null resolution never equals a file.
        File storedApk = UpdateFiles.resolveUpdateFile(cacheDir, apkName);
        if (areEqual(storedApk != null ? storedApk.getCanonicalFile() : null, apkFile.getCanonicalFile())) {
            int sdkInt = Build.VERSION.SDK_INT;
            // API 26 is Android 8.0, the first level with canRequestPackageInstalls.
            if (sdkInt >= 26) {
                if (!updateActivity.getPackageManager().canRequestPackageInstalls()) {
                    updateActivity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + updateActivity.getPackageName())));
                    return InstallResult.UNKNOWN_SOURCES_PERMISSION_OPENED;
                }
            }
            String packageName = updateActivity.getPackageName();
            checkNotNullExpressionValue(packageName, "getPackageName(...)");
            String name = apkFile.getName();
            checkNotNullExpressionValue(name, "getName(...)");
            fileProviderUri = new Uri.Builder().scheme("content").authority(packageName.concat(".verified-updates"))
                    .appendPath("apk").appendPath(name).build();
            checkNotNullExpressionValue(fileProviderUri, "build(...)");
            installIntent = new Intent("android.intent.action.VIEW");
            installIntent.setDataAndType(fileProviderUri, "application/vnd.android.package-archive");
            installIntent.setClipData(ClipData.newRawUri("Tavrin update", fileProviderUri));
            installIntent.addFlags(1);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // API 23 and below (Android 6.0 and earlier) take the legacy path; the permission
            // check above was already skipped for them.
            if (sdkInt <= 23) {
                legacyInstaller = true;
            }
            installUriMode = legacyInstaller ? InstallUriMode.LEGACY_FILE_URI : InstallUriMode.IMPLICIT_CONTENT_URI;
            if (installUriMode == InstallUriMode.LEGACY_FILE_URI) {
                File externalCacheDir = updateActivity.getExternalCacheDir();
                if (externalCacheDir != null) {
                    installerDir = new File(externalCacheDir, "verified-update-installer");
                    if (!installerDir.exists() && !installerDir.mkdirs()) {
                        throw new IllegalStateException("Unable to create legacy installer cache");
                    } else {
                        File installerApkFile = new File(installerDir, apkFile.getName());
                        length = apkFile.length();
                        // A missing or empty source gives length 0 and stops here, which also
                        // meets writeVerifiedApk's positive-size requirement.
                        if (length <= 0) {
                            throw new IllegalStateException("Verified update APK is empty");
                        } else {
                            // The source is hashed first and the copy must match both this length
                            // and this digest, so a file that changes between the two reads is
                            // rejected and the copy deleted.
                            FileInputStream fis = new FileInputStream(apkFile);
                            InputStream hashInput = new BufferedInputStream(fis, 8192);
                            String digestHex;
                            try {
                                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                                byte[] buffer = new byte[32768];
                                while (true) {
                                    int read = hashInput.read(buffer);
                                    if (read < 0) {
                                        break;
                                    }
                                    digest.update(buffer, 0, read);
                                }
                                byte[] digestBytes = digest.digest();
                                checkNotNullExpressionValue(digestBytes, "digest(...)");
                                // The formatted digest must be 64 hex characters, or
                                // writeVerifiedApk rejects it with "Failed requirement.".
                                digestHex = ByteArrays.joinToString(digestBytes, "", new ByteFormatLambda(19));
                            } catch (Throwable e) {
                                KotlinSupport.closeFinally(hashInput, e);
                                throw e;
                            }
                            KotlinSupport.closeFinally(hashInput, null);
                            FileInputStream copyFis = new FileInputStream(apkFile);
                            BufferedInputStream copyInput = new BufferedInputStream(copyFis, 8192);
                            try {
                                writeVerifiedApk(copyInput, installerApkFile, length, digestHex);
                            } catch (Throwable e) {
                                KotlinSupport.closeFinally(copyInput, e);
                                throw e;
                            }
                            KotlinSupport.closeFinally(copyInput, null);
                            // ClipData is cleared because the content URI no longer applies, and
                            // setFlags replaces every flag set earlier, leaving only
                            // FLAG_ACTIVITY_NEW_TASK.
                            installIntent.setDataAndType(Uri.fromFile(installerApkFile), "application/vnd.android.package-archive");
                            installIntent.setClipData(null);
                            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                    }
                } else {
                    throw new IllegalStateException("External cache is unavailable for the Android 6 package installer");
                }
            }
            updateActivity.startActivity(installIntent);
            return InstallResult.INSTALLER_OPENED;
        } else {
            // Reached when the resolved update path is null or differs from the given file.
            throw new IllegalArgumentException("APK is not in verified update storage");
        }
    }

    /**
     * Big-endian: (0x12, 0x34, 0x56, 0x78) gives 0x12345678. The lower three bytes are masked
     * because a byte such as 0xFF would otherwise sign-extend to -1 and set every upper bit; b0
     * needs no mask since shifting by 24 pushes its extended bits out.
     */
    public static int bytesToIntBE(byte b0, byte b1, byte b2, byte b3) {
        return (b0 << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | ((b3 & 0xFF) << 0);
    }

    /**
     * Stores value little-endian in four bytes from atOfs: 0x11223344 becomes 44 33 22 11. The
     * array must reach atOfs + 3.
     */
    public static void writeIntLE(byte[] into, int value, int atOfs)
    {
        into[atOfs]   = (byte)value;
        into[atOfs+1] = (byte)(value >>> 8);
        into[atOfs+2] = (byte)(value >>> 16);
        into[atOfs+3] = (byte)(value >>> 24);
    }

    /**
     * Eight bytes little-endian: the low int through writeIntLE at atOfs, then the high int at
     * atOfs + 4; the argument order differs from writeIntLE.
     */
    public static void writeLongLE(long value, int atOfs, byte[] into)
    {
        writeIntLE(into, (int)value, atOfs);
        atOfs += 4;
        // The arithmetic shift is harmless because only the low 32 bits of the shifted value are
        // stored.
        value >>= 32L;
        into[atOfs]   = (byte)value;
        into[atOfs+1] = (byte)(value >>> 8);
        into[atOfs+2] = (byte)(value >>> 16);
        into[atOfs+3] = (byte)(value >>> 24);
    }

    /**
     * Matches okhttp protocol identifiers exactly and case-sensitively; any other string, an
     * upper-case variant included, throws IOException.
     */
    public static okhttp3.Protocol parseProtocol(String protocol) throws IOException {
        if (protocol.equals("http/1.0"))
            return okhttp3.Protocol.HTTP_1_0;
        if (protocol.equals("http/1.1"))
            return okhttp3.Protocol.HTTP_1_1;
        if (protocol.equals("h2_prior_knowledge"))
            return okhttp3.Protocol.H2_PRIOR_KNOWLEDGE;
        if (protocol.equals("h2"))
            return okhttp3.Protocol.HTTP_2;
        if (protocol.equals("spdy/3.1"))
            return okhttp3.Protocol.SPDY_3;
        if (protocol.equals("quic"))
            return okhttp3.Protocol.QUIC;
        throw new IOException("Unexpected protocol: " + protocol);
    }

    /**
     * Zero values give the shared empty list; otherwise Guava's Ints.asList returns a fixed-size
     * list backed by the given array, so set writes through to it and add or remove throw.
     */
    public static List listOfInts(int... values)
    {
        switch(values.length)
        {
            case 0:  return Collections.emptyList();
            default: return com.google.common.primitives.Ints.asList(values);
        }
    }

    /**
     * Binary GCD of two non-negative values; gcd(0, b) is b and gcd(0, 0) is 0. Worked example
     * gcd(12, 18): 12 becomes 3 with two factors of two, 18 becomes 9 with one; the loop takes (3,
     * 9) to b = 3, a = |3 - 9| = 6, then 6 shifts to 3, so a equals b and the result is 3 <<
     * min(2, 1) = 6.
     */
    public static long gcd(long a, long b)
    {
        CommonChecks.checkNonNegative(a, "a");
        CommonChecks.checkNonNegative(b, "b");
        if(a == 0)
            return b;
        if(b == 0)
            return a;
        // Binary GCD: strip common factors of two, then subtract odd values.
        int aTwos = Long.numberOfTrailingZeros(a);
        a >>= aTwos;
        int bTwos = Long.numberOfTrailingZeros(b);
        b >>= bTwos;
        while(a != b)
        {
            // Both a, b are odd.
            long delta = a - b;
            // m = (delta < 0) ? -1 : 0
            long m = delta >> 63;
            // b <- min(a, b), a <- |a - b|
            b += delta & m;
            a = (delta ^ m) - m;
            // The difference of two odd values is even, so stripping its factors of two keeps a
            // odd for the next step.
            a >>= Long.numberOfTrailingZeros(a);
        }
        int minTwos = Math.min(aTwos, bTwos);
        return a << minTwos;
    }

    /**
     * Divides with the given rounding, starting from Java's truncating division and adding signum
     * where the mode needs it. divide(7, 2, HALF_EVEN) has div 3 and remainder 1, exactly half
     * with div odd, so it returns 4; divide(-7, 2, FLOOR) has div -3 and signum -1, so it returns
     * -4. A zero divisor throws ArithmeticException from the division itself.
     */
    public static long divide(long dividend, long divisor, RoundingMode mode){
        // A null mode throws NullPointerException here, before any arithmetic.
        mode.getClass();

        long div = dividend / divisor;
        long rem = dividend - divisor * div; // equal to dividend % divisor

        if (rem == 0L) {
            return div;
        }

        /*
         * Normal Java division rounds towards 0, consistently with RoundingMode.DOWN. We just have to
         * deal with the cases where rounding towards 0 is wrong, which typically depends on the sign of
         * dividend / divisor.
         */
        int signum = 1 | (int) ((dividend ^ divisor) >> (Long.SIZE - 1));
        // signum is 1 when dividend and divisor share a sign and -1 otherwise, the direction away
        // from zero for the true quotient.
        boolean increment;
        switch (mode) {
            // rem is known to be nonzero here, so UNNECESSARY always throws and never falls
            // through into DOWN.
            case UNNECESSARY:
                if (rem != 0L) {
                    throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                }
            case DOWN:
                increment = false;
                break;

            case UP:
                increment = true;
                break;

            // CEILING moves only a positive quotient; truncation already rounds a negative one
            // upward.
            case CEILING:
                increment = signum > 0;
                break;

            // FLOOR moves only a negative quotient; truncation already rounds a positive one
            // downward.
            case FLOOR:
                increment = signum < 0;
                break;

            case HALF_EVEN:
            case HALF_DOWN:
            case HALF_UP:
                long absRem = Math.abs(rem);
                long cmpRemToHalfDivisor = absRem - (Math.abs(divisor) - absRem);
                // subtracting two nonnegative longs can't overflow
                // cmpRemToHalfDivisor has the same sign as compare(abs(rem), abs(divisor) / 2).
                if (cmpRemToHalfDivisor == 0) { // exactly on the half mark
                    // On an exact tie HALF_UP always moves away from zero, HALF_EVEN only when div
                    // is odd, and HALF_DOWN never.
                    increment = (mode == RoundingMode.HALF_UP
                            || (mode == RoundingMode.HALF_EVEN & (1 & div) != 0));
                } else {
                    increment = cmpRemToHalfDivisor > 0; // closer to the UP value
                }
                break;

            default:
                throw new AssertionError();
        }
        return increment ? div + signum : div;
    }

    /**
     * Reads a required non-negative numeric field; a missing, non-number, infinite, NaN or
     * negative value throws IllegalStateException naming the field. The value is truncated toward
     * zero, so 1.9 gives 1; -0.0 passes the check and gives 0, and a number above Long.MAX_VALUE
     * becomes Long.MAX_VALUE in the cast.
     */
    public static long getEntitlementLong(String field, Map map) {
        JsonValue element = (JsonValue) map.get(field);
        if (element != null) {
            Double number = KotlinSupport.doubleOrNull(element);
            if (number != null) {
                double doubleValue = number.doubleValue();
                // !(x >= 0.0) is also true for NaN, so that test alone would exclude it.
                if (Double.isInfinite(doubleValue) || Double.isNaN(doubleValue) || !(doubleValue >= 0.0)) {
                    number = null;
                }
                if (number != null) {
                    return (long) number.doubleValue();
                }
            }
        }
        throw new IllegalStateException("Invalid entitlement field: ".concat(field));
    }

    // Drops every frame up to and including the last one from the given class.
    public static void sanitizeStackTrace(RuntimeException exception, String className) {
        StackTraceElement[] stackTrace = exception.getStackTrace();
        int length = stackTrace.length;
        int lastIndex = -1;
        for (int index = 0; index < length; index++) {
            if (className.equals(stackTrace[index].getClassName())) {
                lastIndex = index;
            }
        }
        // When no frame belongs to className, lastIndex stays -1, becomes 0 here and the full
        // trace is kept. Frames [MediaUtil.checkNotNull, Caller.run, Main.main] with className
        // MediaUtil keep [Caller.run, Main.main].
        lastIndex++;
        exception.setStackTrace(Arrays.copyOfRange(stackTrace, lastIndex, length));
    }

    /**
     * Clamps to the int range: 3000000000L gives Integer.MAX_VALUE and -3000000000L gives
     * Integer.MIN_VALUE.
     */
    public static int saturatedCast(long value) {
        if (value > 2147483647L) {
            return Integer.MAX_VALUE;
        }
        if (value < -2147483648L) {
            return Integer.MIN_VALUE;
        }
        return (int) value;
    }

    /**
     * Multiplies, returning Long.MAX_VALUE or Long.MIN_VALUE instead of wrapping. The sum of
     * leading zeros of each value and its complement bounds the bits the product needs: above 65
     * it surely fits, below 64 it surely overflows, and only the band between needs the division
     * check. 3 * 5 sums 62 + 0 + 61 + 0 = 123 and returns 15; 2^40 * 2^30 sums 23 + 0 + 33 + 0 =
     * 56 and returns Long.MAX_VALUE.
     */
    public static long saturatedMultiply(long a, long b) {
        int leadingZeros = Long.numberOfLeadingZeros(a) + Long.numberOfLeadingZeros(~a)
                + Long.numberOfLeadingZeros(b) + Long.numberOfLeadingZeros(~b);
        if (leadingZeros > 65) {
            return a * b;
        }
        // Long.MAX_VALUE for a positive product, Long.MIN_VALUE for a negative one
        long limit = ((a ^ b) >>> 63) + Long.MAX_VALUE;
        // A negative a times Long.MIN_VALUE overflows yet would pass the division check, since
        // Long.MIN_VALUE / -1 wraps back to Long.MIN_VALUE.
        if (leadingZeros < 64 | (b == Long.MIN_VALUE & a < 0L)) {
            return limit;
        }
        long result = a * b;
        // An a of 0 is excluded so the check never divides by zero; the product is then 0.
        if (a != 0L && result / a != b) {
            return limit;
        }
        return result;
    }

    /**
     * Multiplies by one constant, rotates left 15 bits and multiplies by a second, keeping the low
     * 32 bits of each long product; smear(0) is 0.
     */
    public static int smear(int hashCode) {
        return (int) (Integer.rotateLeft((int) (hashCode * -862048943L), 15) * 461845907L);
    }

    /**
     * A null value hashes as 0 and so smears to 0.
     */
    public static int smearedHash(Object value) {
        return smear(value == null ? 0 : value.hashCode());
    }

    // Each field starts with a header byte: bits 3-6 hold the field number, bit 2 marks one skipped byte
    // and bit 1 a varint length; without it the field takes the rest of the buffer.
    public static ArrayList parseFields(ByteBuffer buffer) {
        // The read-only copy has its own position, so the caller's buffer position and limit stay
        // as they were; each returned field is a duplicate sharing content with it. Header 0x1A
        // gives field 3 with no skipped byte and a varint length; a following 0x05 then makes a
        // 5-byte field.
        ByteBuffer readBuffer = buffer.asReadOnlyBuffer();
        ArrayList list = new ArrayList<>();
        while (readBuffer.hasRemaining()) {
            byte header = readBuffer.get();
            // Four bits allow field numbers 0 to 15; header bits 0 and 7 play no part.
            int fieldNumber = header >> 3 & 0xf;
            if ((header >> 2 & 1) != 0) {
                readBuffer.get();
            }
            int fieldLength;
            if ((header >> 1 & 1) != 0) {
                fieldLength = 0;
                // The length varint has at most eight groups of seven bits, lowest group first.
                // Running out of bytes makes get throw BufferUnderflowException, and a length past
                // the remaining bytes makes limit throw IllegalArgumentException.
                for (int index = 0; index < 8; index++) {
                    byte next = readBuffer.get();
                    fieldLength |= (next & 0x7f) << index * 7;
                    if ((next & 0x80) == 0) {
                        break;
                    }
                }
            } else {
                // A field without a length runs to the end of the buffer, so the loop ends after
                // it.
                fieldLength = readBuffer.remaining();
            }
            ByteBuffer field = readBuffer.duplicate();
            ((Buffer) field).limit(readBuffer.position() + fieldLength);
            list.add(new TaggedField(fieldNumber, field));
            ((Buffer) readBuffer).position(readBuffer.position() + fieldLength);
        }
        return list;
    }

    /**
     * Throws kotlin's UninitializedPropertyAccessException naming the property, with the trace
     * trimmed so it starts at the caller.
     */
    public static void throwUninitializedPropertyAccessException(String propertyName) {
        String message = "lateinit property " + propertyName + " has not been initialized";
        kotlin.UninitializedPropertyAccessException exception = new kotlin.UninitializedPropertyAccessException(message);
        sanitizeStackTrace(exception, MediaUtil.class.getName());
        throw exception;
    }

    /**
     * The collection is unboxed one element at a time.
     */
    public static int[] toIntArray(Collection collection) {
        // The collection is read once through toArray. A null element throws NullPointerException
        // at getClass, a non-Number throws ClassCastException, and wider values are narrowed by
        // intValue, so a Long of 4294967297 becomes 1.
        Object[] boxed = collection.toArray();
        int length = boxed.length;
        int[] result = new int[length];
        for (int index = 0; index < length; index++) {
            Object element = boxed[index];
            element.getClass();
            result[index] = ((Number) element).intValue();
        }
        return result;
    }

    /**
     * Parses an optional '-' followed by ASCII decimal digits into an Integer, returning null for
     * empty input, a lone '-', a '+' sign, any other character, or a value outside int range; a
     * null string throws NullPointerException. "-2147483648" gives Integer.MIN_VALUE, while
     * "2147483648" gives null.
     */
    public static Integer tryParseInt(String string) {
        string.getClass();
        Long result = null;
        if (!string.isEmpty()) {
            int negative = 0;
            if (string.charAt(0) == '-') {
                negative = 1;
            }
            if (negative != string.length()) {
                int position = negative + 1;
                char first = string.charAt(negative);
                byte digit;
                // Characters at or above 0x80 never count as digits, and letters get values 10 to
                // 35 from radix 36 and then fail the below-10 test.
                if (first < '\u0080') {
                    digit = (byte) Character.digit(first, 36);
                } else {
                    digit = -1;
                }
                if (digit >= 0 && digit < 10) {
                    // Accumulate negatively so that Long.MIN_VALUE stays representable.
                    long accumulator = -digit;
                    long radix = 10;
                    long limit = Long.MIN_VALUE / radix;
                    boolean valid = true;
                    while (position < string.length()) {
                        char next = string.charAt(position);
                        position++;
                        byte nextDigit;
                        if (next < '\u0080') {
                            nextDigit = (byte) Character.digit(next, 36);
                        } else {
                            nextDigit = -1;
                        }
                        // Overflow is caught before it happens: accumulator < limit means
                        // multiplying by 10 would pass Long.MIN_VALUE, and the check after the
                        // multiply rejects a subtraction that would.
                        if (nextDigit < 0 || nextDigit >= 10 || accumulator < limit) {
                            valid = false;
                            break;
                        }
                        long scaled = accumulator * radix;
                        long nextValue = nextDigit;
                        if (scaled < nextValue + Long.MIN_VALUE) {
                            valid = false;
                            break;
                        }
                        accumulator = scaled - nextValue;
                    }
                    if (valid) {
                        if (negative != 0) {
                            result = accumulator;
                        } else if (accumulator != Long.MIN_VALUE) {
                            result = -accumulator;
                        }
                    }
                }
            }
        }
        // The long is accepted only if narrowing it to int keeps its value.
        return result != null && result.longValue() == result.intValue() ? Integer.valueOf(result.intValue()) : null;
    }

    /**
     * Writes one length-delimited field in protocol-buffer wire form: a varint tag of (fieldNumber
     * << 3) | 2, a varint byte count, then the bytes. Field 1 with three bytes begins 0x0A 0x03.
     * For field numbers up to 15 the tag is one byte that parseFields reads back as that field
     * number with a varint length.
     */
    public static void writeBytesField(ByteArrayOutputStream stream, int fieldNumber, byte[] bytes) throws IOException {
        writeVarint(stream, fieldNumber << 3 | 2);
        writeVarint(stream, bytes.length);
        stream.write(bytes);
    }

    public static void writeStringField(ByteArrayOutputStream stream, int fieldNumber, String value) throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        writeBytesField(stream, fieldNumber, StringOutlines.encodeChecked(charset, "UTF_8", value, charset, "getBytes(...)"));
    }

    /**
     * Unsigned base-128 varint, low seven bits first with the high bit set on every byte but the
     * last: 300 gives 0xAC 0x02, 0 gives a single 0x00, and a negative value takes ten bytes since
     * >>> shifts in zeros.
     */
    public static void writeVarint(ByteArrayOutputStream stream, long value) {
        do {
            int next = (int) (0x7fL & value);
            value >>>= 7;
            if (value != 0L) {
                next |= 0x80;
            }
            stream.write(next);
        } while (value != 0L);
    }

    /**
     * Matcher.find(int) resets the matcher before searching from that index; null means no match
     * at or after from.
     */
    public static final RegexMatchResult findNext(Matcher matcher, int from, String input) {
        return !matcher.find(from) ? null : new RegexMatchResult(matcher, input);
    }

    /**
     * null equals only null; otherwise the first argument's equals decides.
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * A false expression throws a malformed-container ParserException with the message and no cause.
     */
    public static void checkContainerInput(String message, boolean expression) throws ParserException {
        if (!expression) {
            throw ParserException.createForMalformedContainer(message, null);
        }
    }

    /**
     * The NullPointerExceptions thrown by these checks have every frame up to this class's last
     * one removed, so the trace starts at the code that made the check.
     */
    public static void checkNotNull(Object value) {
        if (value == null) {
            NullPointerException e = new NullPointerException();
            sanitizeStackTrace(e, MediaUtil.class.getName());
            throw e;
        }
    }

    public static void checkNotNullWithMessage(Object value, String message) {
        if (value == null) {
            NullPointerException e = new NullPointerException(message);
            sanitizeStackTrace(e, MediaUtil.class.getName());
            throw e;
        }
    }

    /**
     * The message is the expression followed by " must not be null", such as "getName(...) must
     * not be null".
     */
    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            NullPointerException e = new NullPointerException(expression.concat(" must not be null"));
            sanitizeStackTrace(e, MediaUtil.class.getName());
            throw e;
        }
    }

    /**
     * Builds a message naming the calling method and the parameter, such as "Parameter specified
     * as non-null is null: method app.core.Caller.run, parameter apk"; the stack is read only when
     * value is null.
     */
    public static void checkNotNullParameter(Object value, String parameterName) {
        if (value == null) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String name = MediaUtil.class.getName();
            int index;
            // Skip the frames before this class, then the frames of this class, to reach the caller.
            for (index = 0; !stackTrace[index].getClassName().equals(name); index++) {}
            for (; stackTrace[index].getClassName().equals(name); index++) {}
            // Every consecutive frame of this class is skipped, so a call arriving through an
            // alias such as checkParameterNotNull still reports the outside caller.
            StackTraceElement caller = stackTrace[index];
            String message = StringOutlines.concatToBuilder("Parameter specified as non-null is null: method ", caller.getClassName(), ".",
                    caller.getMethodName(), ", parameter ").append(parameterName).toString();
            NullPointerException e = new NullPointerException(message);
            sanitizeStackTrace(e, MediaUtil.class.getName());
            throw e;
        }
    }

    /**
     * Adds, throwing ArithmeticException on overflow, which can only happen when a and b share a
     * sign and the result's sign differs from a's. Long.MAX_VALUE + 1 wraps negative, so it throws
     * "overflow: checkedAdd(9223372036854775807, 1)".
     */
    public static long checkedAdd(long a, long b) {
        long result = a + b;
        if (!((a ^ b) < 0L | (a ^ result) >= 0L)) {
            throw new ArithmeticException(StringOutlines.appendAndFinish(new StringBuilder("overflow: checkedAdd(").append(a).append(", "), b,
                    ")"));
        }
        return result;
    }

    /**
     * Guava's checkArgument throws IllegalArgumentException, such as "Out of range: 3000000000",
     * when narrowing changes the value.
     */
    public static int checkedCast(long value) {
        int result = (int) value;
        com.google.common.base.Preconditions.checkArgument(result == value, "Out of range: %s", value);
        return result;
    }

    /**
     * Returns -1, 0 or 1 by comparison rather than subtraction, so extreme values cannot overflow.
     */
    public static int compare(int a, int b) {
        return a < b ? -1 : a == b ? 0 : 1;
    }

    // Copies the stream into a partial file, checks size and SHA-256 against the signed values, then moves it into place.
    public static void writeVerifiedApk(InputStream input, File target, long expectedSize, String expectedSha256)
            throws IOException, NoSuchAlgorithmException {
        // total counts bytes read and is compared with expectedSize both during the copy and after
        // it.
        long total = 0L;
        // Both preconditions throw "Failed requirement." before any file is touched; the digest
        // must be exactly 64 hex characters in either case.
        if (expectedSize <= 0L) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        Pattern pattern = Pattern.compile("[0-9a-fA-F]{64}");
        checkNotNullExpressionValue(pattern, "compile(...)");
        if (!pattern.matcher(expectedSha256).matches()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The partial file sits beside the target under the same name plus ".partial", so the
        // final rename stays within one directory; a stale partial file is deleted first.
        File partialFile = new File(target.getParentFile(), target.getName() + ".partial");
        File parentFile = partialFile.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        partialFile.delete();
        MessageDigest digest;
        BufferedOutputStream output;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            FileOutputStream fileOutput = new FileOutputStream(partialFile);
            output = new BufferedOutputStream(fileOutput, 8192);
        } catch (Throwable e) {
            // Every failure path deletes both the partial file and the target, so a previous file
            // at the target name is gone after a failed write.
            partialFile.delete();
            target.delete();
            throw e;
        }
        try {
            byte[] buffer = new byte[32768];
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                total += (long) read;
                // The size limit is enforced while reading, so an oversized stream stops at the
                // first chunk that passes it instead of being written in full.
                if (total > expectedSize) {
                    throw new IllegalArgumentException("Update APK exceeds signed size");
                }
                digest.update(buffer, 0, read);
                output.write(buffer, 0, read);
            }
        } catch (Throwable readError) {
            try {
                KotlinSupport.closeFinally(output, readError);
                throw readError;
            } catch (Throwable failure) {
                partialFile.delete();
                target.delete();
                throw failure;
            }
        }
        try {
            // The output is closed before the checks so every buffered byte is in the file before
            // it is renamed.
            KotlinSupport.closeFinally(output, null);
            // A short stream passes the in-loop check, so the exact size is confirmed here, after
            // the copy.
            if (total != expectedSize) {
                throw new IllegalArgumentException("Update APK size does not match signed manifest");
            }
            byte[] digestBytes = digest.digest();
            checkNotNullExpressionValue(digestBytes, "digest(...)");
            // The comparison ignores case because the expected digest may use upper- or lower-case
            // hex.
            if (!ByteArrays.joinToString(digestBytes, "", new ByteFormatLambda(11)).equalsIgnoreCase(expectedSha256)) {
                throw new IllegalArgumentException("Update APK digest mismatch");
            }
            // Any previous target is deleted before the rename; if either step fails, the cleanup
            // below removes both files.
            if (target.exists() && !target.delete()) {
                throw new IllegalArgumentException("Unable to replace previous update APK");
            }
            if (!partialFile.renameTo(target)) {
                throw new IllegalArgumentException("Unable to finalize verified update APK");
            }
        } catch (Throwable e) {
            partialFile.delete();
            target.delete();
            throw e;
        }
    }

    /**
     * Decodes Base64 with optional padding, ignoring whitespace anywhere; urlSafe picks '-' and
     * '_' in place of '+' and '/'. "TWE" decodes to "Ma", while "TWF" throws because its last two
     * leftover bits are not zero.
     */
    public static byte[] decodeBase64(String value, boolean urlSafe) throws IOException {
        checkNotNullParameter(value, "value");
        String alphabet = urlSafe ? "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
                : "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < value.length(); index++) {
            char charAt = value.charAt(index);
            if (!CommonChecks.isWhitespace(charAt)) {
                builder.append(charAt);
            }
        }
        String compact = builder.toString();
        checkNotNullExpressionValue(compact, "toString(...)");
        // Only trailing '=' is removed; an '=' anywhere else is not in the alphabet and throws
        // "Invalid base64 character".
        String unpadded = StringExt.trimEnd(compact, '=');
        // A length remainder of 1 leaves six bits, too few for a byte; remainders 2 and 3 give one
        // and two final bytes.
        if (unpadded.length() % 4 == 1) {
            throw new IllegalArgumentException("Invalid base64 length");
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream(unpadded.length() * 3 / 4);
        int length = unpadded.length();
        int pendingBits = 0;
        int bitBuffer = 0;
        for (int index = 0; index < length; index++) {
            int sextet = StringExt.indexOf(alphabet, unpadded.charAt(index), 0, false, 6);
            if (sextet < 0) {
                throw new IllegalArgumentException("Invalid base64 character");
            }
            // Each character adds six bits and a byte is written from the top of them once eight
            // are pending, so pendingBits runs 6, then 4 after a byte, 2 after a byte, 0 after a
            // byte, giving 3 bytes per 4 characters. Bits shifted off the top of the int are never
            // read.
            bitBuffer = bitBuffer << 6 | sextet;
            int available = pendingBits + 6;
            if (available >= 8) {
                // pendingBits - 2 equals (pendingBits + 6) - 8, the bits left once the byte is
                // taken.
                pendingBits -= 2;
                stream.write(bitBuffer >> pendingBits & 0xff);
            } else {
                pendingBits = available;
            }
        }
        // Leftover bits after the last byte must be zero, so each accepted input has a single
        // canonical encoding.
        if (pendingBits > 0 && ((1 << pendingBits) - 1 & bitBuffer) != 0) {
            throw new IllegalArgumentException("Invalid base64 padding bits");
        }
        byte[] bytes = stream.toByteArray();
        checkNotNullExpressionValue(bytes, "toByteArray(...)");
        return bytes;
    }

    public static int readInt24LittleEndian(int offset, byte[] bytes) {
        int low = bytes[offset] & 0xff | (bytes[offset + 1] & 0xff) << 8;
        return (bytes[offset + 2] & 0xff) << 16 | low;
    }

    public static int readIntLittleEndian(int offset, byte[] bytes) {
        int low = bytes[offset] & 0xff | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16;
        return bytes[offset + 3] << 24 | low;
    }

    /**
     * Returns the DER bytes of the built-in RSA public key, read as standard Base64 after PEM
     * header and footer markers and all whitespace are removed; the replacements change nothing
     * when the markers are absent.
     */
    public static byte[] getPublicKeyBytes() throws IOException {
        String pem = TextReplace.replace(TextReplace.replace("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAwwyRog8tBmQHN49n3FjerGgYnu1+DDg1cYk2pFaw+++VnjzUoTxBjy6Wk69czuqhaQJzD9nLruHEZjXVKiVYI6z1WR8BXI54k50wlrS1ECZ6vbJrtVs68LCkWRg5BU/nQpGwn5B9jTuwbqeGbiQVHBoruXWTVDio2KzLubN94Iwk+xvDu+0VuVzZm8U8b2PBfOas3fVhaqSslRw0QBI6+nT0mtXV1wKy6VM/cm2KwTZ6wAnkgYyWLRRjN5seGUs5Tm3x5GiTB0YMPQVW7fj0OquiA4dJ1WqUaKTYA9JFcMLR13XGYddtYfFxpC+OYUc/HyPNSF80JSCVmIaSrDRlylEM7xCWVwplXofr4xfQAho0+WTRmuvg1BkClgn8aTbtHkY4CcTJIN3/iBDL3ktc1qwmwU4S1kZww2AvlBffgFMhwgKQXWnbsthyO2HfgQhLs9NUeFKmIIdB8FEbCHzRVYokXpjyLuitDKj79ZXoDzwiv1icyntgwALLSl8sGi3lAgMBAAE=",
                "-----BEGIN PUBLIC KEY-----", ""), "-----END PUBLIC KEY-----", "");
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < pem.length(); index++) {
            char charAt = pem.charAt(index);
            if (!CommonChecks.isWhitespace(charAt)) {
                builder.append(charAt);
            }
        }
        String compact = builder.toString();
        checkNotNullExpressionValue(compact, "toString(...)");
        if (StringExt.isBlank(compact)) {
            throw new IllegalArgumentException("Missing entitlement public key");
        }
        return decodeBase64(compact, false);
    }

    /**
     * Decodes a URL-safe Base64 part and reads the bytes with TextCharsets.TEXT_CHARSET;
     * verifyEntitlement uses it for the header and payload JSON.
     */
    public static String decodeBase64Utf8(String value) throws IOException {
        checkNotNullParameter(value, "value");
        return new String(decodeBase64(value, true), TextCharsets.TEXT_CHARSET);
    }

    // Other names callers use for the methods above.

    public static void checkParameterNotNull(Object value, String parameterName) {
        // Adds one more frame of this class, which checkNotNullParameter's scan skips along with
        // the others.
        checkNotNullParameter(value, parameterName);
    }

    public static boolean objectsEqual(Object first, Object second) {
        return areEqual(first, second);
    }

    public static void throwUninitialized(String propertyName) {
        throwUninitializedPropertyAccessException(propertyName);
    }

    public static void throwUninitializedProperty(String propertyName) {
        throwUninitializedPropertyAccessException(propertyName);
    }

    public static void checkNotNullNamed(Object value, String expression) {
        checkNotNullExpressionValue(value, expression);
    }

    public static void checkExpressionValueIsNotNull(Object value, String expression) {
        checkNotNullExpressionValue(value, expression);
    }

    public static void checkExpressionNotNull(Object value, String expression) {
        checkNotNullExpressionValue(value, expression);
    }

    public static void checkNotNullValue(Object value) {
        checkNotNull(value);
    }

    public static int compareInts(int a, int b) {
        return compare(a, b);
    }

    /**
     * Unlike the check helpers, this lets the caller choose which class's frames are cut.
     */
    public static void trimStackTrace(RuntimeException exception, String className) {
        sanitizeStackTrace(exception, className);
    }

    /**
     * Throws IllegalArgumentException through checkedCast, not the ArithmeticException of
     * Math.toIntExact.
     */
    public static int toIntExact(long value) {
        return checkedCast(value);
    }

    public static long saturatingMultiply(long a, long b) {
        return saturatedMultiply(a, b);
    }

    public static RegexMatchResult findMatch(Matcher matcher, int from, String input) {
        return findNext(matcher, from, input);
    }

    /**
     * A false expression throws ParserException for malformed container input rather than
     * IllegalArgumentException.
     */
    public static void checkRequirement(String message, boolean expression) throws ParserException {
        checkContainerInput(message, expression);
    }
}
