/*
 * Keeps UPnP/DLNA event subscriptions keyed by SID and pushes LastChange property sets to their
 * HTTP callbacks. broadcast stores the newest PlaybackStatus in each live subscription's pending
 * slot and submits a DispatchTask3 only when its queued flag flips from false to true;
 * notifySubscriber builds the XML for the subscription's event type and sends it, dropping the
 * subscription when it has expired or delivery fails. A four-thread scheduler runs this work plus
 * a ManagerRunnable every second, and close empties the map and stops the scheduler.
 * parseCallbackUrl accepts a CALLBACK header only when it names a private-network HTTP address.
 */
package app.core;

import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;
import kotlin.Unit;

public final class DlnaEventManager implements AutoCloseable {
    public final ActionTask config;
    /**
     * Maps SID strings to Subscription objects; removals use remove(key, value), so a newer
     * subscription stored under the same SID survives.
     */
    public final ConcurrentHashMap subscriptions;
    public final AtomicInteger eventKeyCounter;
    public final ScheduledExecutorService scheduler;
    public volatile PlaybackStatus initialState;

    public DlnaEventManager(ActionTask actionTask) {
        this.config = actionTask;
        this.subscriptions = new ConcurrentHashMap();
        this.eventKeyCounter = new AtomicInteger(0);
        ScheduledExecutorService newScheduledThreadPool = Executors.newScheduledThreadPool(4, new NamedThreadFactory(0, this));
        this.scheduler = newScheduledThreadPool;
        ManagerRunnable managerRunnable = new ManagerRunnable(this, 0);
        // Starts the periodic ManagerRunnable of kind 0 one second after construction, then with
        // one second between runs, until close stops the scheduler.
        newScheduledThreadPool.scheduleWithFixedDelay(managerRunnable, 1L, 1L, TimeUnit.SECONDS);
    }

    public static String escapeXml(String text) {
        // & is replaced first so that entities added later are not escaped again: "<" becomes
        // "&lt;", not "&amp;lt;".
        return StringMatcher.replace(StringMatcher.replace(StringMatcher.replace(StringMatcher.replace(StringMatcher.replace(text, "&", "&amp;"), "<", "&lt;"), ">", "&gt;"), "\"", "&quot;"), "'", "&apos;");
    }

    public static NotifyCallback parseCallbackUrl(String header) {
        String trimmed;
        Object parsed;
        String path = null;
        if (header == null) {
            trimmed = null;
        } else {
            // Takes the text between the first '<' and the next '>' and trims it; a header without
            // '<' becomes the empty string, which parses to a URI with no scheme.
            trimmed = StringUtils.trim(StringUtils.substringBefore(StringUtils.substringAfter(header, '<', ""), '>', "")).toString();
        }
        try {
            parsed = new URI(trimmed != null ? trimmed : "");
        } catch (Throwable th) {
            parsed = new Failure(th);
        }
        URI uri = (URI) (parsed instanceof Failure ? null : parsed);
        if (uri == null || !StringMatcher.sameText(uri.getScheme(), "http") || uri.getUserInfo() != null) {
            return null;
        }
        String host = uri.getHost();
        if (host == null || StringUtils.isBlank(host)) {
            return null;
        }
        // Hosts that are not IPv6 literals must be IPv4 literals.
        String hostName = uri.getHost();
        if (!StringUtils.contains(hostName, ':') && !Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){3}").matcher(hostName).matches()) {
            return null;
        }
        Object resolved;
        try {
            resolved = InetAddress.getByName(uri.getHost());
        } catch (Throwable th) {
            resolved = new Failure(th);
        }
        InetAddress address = (InetAddress) (resolved instanceof Failure ? null : resolved);
        // Wildcard, loopback and multicast addresses are refused even when written as literals.
        if (address == null || address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isMulticastAddress()) {
            return null;
        }
        // Only site-local, link-local or IPv6 unique-local (fc00::/7) callbacks are accepted.
        if (!address.isSiteLocalAddress() && !address.isLinkLocalAddress()) {
            byte[] raw = address.getAddress();
            // Example: a first byte of 0xfd gives 0xfd & 0xfe = 0xfc (252) and passes, while 0x20
            // stays 0x20 and is refused; 4-byte IPv4 addresses that are neither site-local nor
            // link-local always fail the length test.
            if (raw.length != 16 || (raw[0] & 254) != 252) {
                return null;
            }
        }
        // A missing port (-1) means 80; explicit ports outside 1 to 65535 are refused.
        int port = uri.getPort() == -1 ? 80 : uri.getPort();
        if (port < 1 || port >= 65536) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String rawPath = uri.getRawPath();
        // An empty or absent raw path becomes "/", and the raw query is appended after '?' with
        // its encoding kept.
        if (rawPath != null && rawPath.length() > 0) {
            path = rawPath;
        }
        if (path == null) {
            path = "/";
        }
        sb.append(path);
        String rawQuery = uri.getRawQuery();
        if (rawQuery != null) {
            sb.append('?');
            sb.append(rawQuery);
        }
        return new NotifyCallback(address, port, sb.toString());
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        // Subscriptions are cleared before the threads stop; shutdownNow interrupts running tasks
        // and drops queued ones, so queued notifications are not sent.
        this.subscriptions.clear();
        this.scheduler.shutdownNow();
    }

    public final void pruneExpired() {
        long now = System.currentTimeMillis();
        for (Map.Entry entry : (Iterable<Map.Entry>) this.subscriptions.entrySet()) {
            String sid = (String) entry.getKey();
            Subscription subscription = (Subscription) entry.getValue();
            // Expiry is inclusive, so an entry whose expiresAt equals now is removed; remove(sid,
            // subscription) takes out only the exact object seen, so a renewal that replaced it
            // meanwhile is kept.
            if (subscription.expiresAt <= now) {
                this.subscriptions.remove(sid, subscription);
            }
        }
    }

    public final void notifySubscriber(Subscription subscription, PlaybackStatus playbackStatus) {
        String body;
        // Expired subscriptions are dropped here as well, with their pending status cleared,
        // instead of being notified.
        if (subscription.expiresAt <= System.currentTimeMillis()) {
            subscription.pending.set(null);
            this.subscriptions.remove(subscription.sid, subscription);
            return;
        }
        // Event type ordinal 0 gives an AVTransport event, 1 a RenderingControl volume and mute
        // event, 2 a fixed ConnectionManager event, and any other ordinal throws
        // UnhandledStateException.
        if (subscription.eventType.ordinal() != 0) {
            if (subscription.eventType.ordinal() != 1) {
                if (subscription.eventType.ordinal() == 2) {
                    body = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/CM/\">\n<CurrentConnectionIDs val=\"0\"/></Event>";
                } else {
                    throw new UnhandledStateException();
                }
            } else {
                int volume = playbackStatus.volume;
                boolean muted = playbackStatus.muted;
                body = StringsKt.trimIndent("\n                <Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\">\n                <InstanceID val=\"0\"><Volume channel=\"Master\" val=\"" + volume + "\"/>\n                <Mute channel=\"Master\" val=\"" + (muted ? 1 : 0) + "\"/></InstanceID></Event>\n            ");
            }
        } else {
            String name = playbackStatus.state.name();
            String trackUri = playbackStatus.trackUri;
            String escapedUri = escapeXml(trackUri == null ? "" : trackUri);
            // Negative positions are clamped to 0 and the seconds are split into hours, minutes
            // and seconds: 3725 becomes 01:02:05. Hours have no cap, so 360000 seconds prints as
            // 100:00:00.
            long position = Ranges.coerceAtLeast(playbackStatus.position, 0L);
            Long hours = Long.valueOf(position / 3600);
            long secondsPerHour = 3600;
            String format = String.format("%02d:%02d:%02d", Arrays.copyOf(new Object[]{hours, Long.valueOf((position % secondsPerHour) / 60), Long.valueOf((position % secondsPerHour) % 60)}, 3));
            body = StringsKt.trimIndent(Strings.buildFiveParts("\n                <Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\">\n                <InstanceID val=\"0\"><TransportState val=\"", name, "\"/>\n                <CurrentTrackURI val=\"", escapedUri, "\"/>\n                <RelativeTimePosition val=\"").append(format).append("\"/></InstanceID></Event>\n            ").toString());
        }
        // The event body is XML-escaped a second time so it travels as the text content of
        // LastChange inside the property set.
        String propertySet = StringsKt.trimMargin("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n            |<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">\n            |<e:property><LastChange>" + escapeXml(body) + "</LastChange></e:property>\n            |</e:propertyset>\n        ", "|");
        Charset charset = StandardCharsets.UTF_8;
        byte[] bytes = Strings.encode(charset, "UTF_8", propertySet, charset, "getBytes(...)");
        Object result;
        try {
            // The event key sent is the counter value masked to non-negative: after
            // Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE, which masks to 0.
            CastNetUtils.UPNP_EVENTS.sendNotify(subscription.callback, subscription.sid, subscription.eventKey.getAndIncrement() & Integer.MAX_VALUE, bytes);
            result = Unit.INSTANCE;
        } catch (Throwable th) {
            result = new Failure(th);
        }
        Throwable asThrowable = LambdaBase.asThrowable(result);
        // Any delivery failure drops the subscription and clears its pending status; the warning
        // records only the exception class and whether the removal took effect.
        if (asThrowable != null) {
            subscription.pending.set(null);
            boolean remove = this.subscriptions.remove(subscription.sid, subscription);
            AppLogger.warn("DlnaEvents", "DLNA event delivery failed: " + asThrowable.getClass().getSimpleName() + "; subscriptionRemoved=" + remove);
        }
    }

    public final void requestDispatch() {
        // Runs ManagerRunnable of kind 1 once on the scheduler without waiting for it.
        ManagerRunnable managerRunnable = new ManagerRunnable(this, 1);
        this.scheduler.execute(managerRunnable);
    }

    public final void broadcast(PlaybackStatus playbackStatus) {
        ConcurrentHashMap map = this.subscriptions;
        for (Subscription subscription : (Iterable<Subscription>) map.values()) {
            // Skips values no longer mapped under their SID, since the map's weakly consistent
            // iteration can yield a subscription already removed or replaced.
            if (map.get(subscription.sid) != subscription) {
                continue;
            }
            // Overwrites any status still waiting, so only the newest one is kept for delivery.
            subscription.pending.set(playbackStatus);
            queueNotification(subscription);
        }
    }

    public final void queueNotification(Subscription subscription) {
        // While queued stays true, further calls submit nothing and leave delivery to the
        // DispatchTask3 (kind 12) already submitted.
        if (subscription.queued.compareAndSet(false, true)) {
            this.scheduler.execute(new DispatchTask3(this, subscription, 12));
        }
    }
}
