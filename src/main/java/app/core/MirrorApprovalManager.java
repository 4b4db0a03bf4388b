package app.core;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Per-sender approval of AirPlay mirror (and audio) transports. One prompt is open at a time;
 * approved senders stay approved until cancelled or closed, refused ones are remembered so their
 * data connections are dropped.
 */
public final class MirrorApprovalManager implements AutoCloseable {
    public StagedApproval pendingApproval;
    public final LinkedHashMap<String, StagedTransport> active = new LinkedHashMap<>();
    public final HashSet<String> approvedSources = new HashSet<>();
    public final HashSet<String> rejectedSources = new HashSet<>();

    public final synchronized ApprovalResult requestApproval(StagedTransport transport) {
        StagedApproval pending = this.pendingApproval;
        if (pending != null && !pending.item.address.equals(transport.address)) {
            return new ApprovalResult(MirrorApprovalState.BUSY, false, null);
        }
        this.rejectedSources.remove(transport.address);
        if (this.approvedSources.contains(transport.address)) {
            StagedTransport previous = this.active.put(transport.address, transport);
            return new ApprovalResult(MirrorApprovalState.ALREADY_APPROVED, false, previous != transport ? previous : null);
        }
        // A new sender ends what an earlier approved sender left running.
        boolean epochReset = !this.approvedSources.isEmpty();
        this.approvedSources.clear();
        StagedTransport displaced = pending != null ? pending.item : null;
        this.pendingApproval = new StagedApproval(ApprovalState2.PENDING, transport);
        return new ApprovalResult(MirrorApprovalState.REQUEST_APPROVAL, epochReset, displaced);
    }

    /** Marks the open prompt for requestKey approved for source; false when none matches. */
    public final synchronized boolean approveRequest(String requestKey, String source) {
        StagedApproval pending = this.pendingApproval;
        if (pending == null || !pending.item.requestKey.equals(requestKey)) {
            return false;
        }
        pending.state = ApprovalState2.APPROVED;
        this.pendingApproval = null;
        this.approvedSources.add(pending.item.address);
        this.active.put(pending.item.address, pending.item);
        return true;
    }

    /** Removes the transport staged or running under requestKey; its sender counts as refused. */
    public final synchronized StagedTransport cancelByRequest(String requestKey) {
        StagedApproval pending = this.pendingApproval;
        if (pending != null && pending.item.requestKey.equals(requestKey)) {
            pending.state = ApprovalState2.REJECTED;
            this.pendingApproval = null;
            this.rejectedSources.add(pending.item.address);
            return pending.item;
        }
        StagedTransport removed = removeActive(requestKey, null);
        if (removed != null) {
            this.approvedSources.remove(removed.address);
            this.rejectedSources.add(removed.address);
        }
        return removed;
    }

    /**
     * Drops the transport still waiting for approval under id (its request key or session id)
     * and returns it; an approved one is left running and null is returned.
     */
    public final synchronized StagedTransport cancelPending(String id) {
        StagedApproval pending = this.pendingApproval;
        if (pending == null || !(pending.item.requestKey.equals(id) || id.equals(pending.item.descriptor.id))) {
            return null;
        }
        pending.state = ApprovalState2.REJECTED;
        this.pendingApproval = null;
        return pending.item;
    }

    /** Whether a running (approved) transport belongs to id, a request key or session id. */
    public final synchronized boolean isActiveSession(String id) {
        for (StagedTransport transport : this.active.values()) {
            if (transport.requestKey.equals(id) || id.equals(transport.descriptor.id)) {
                return true;
            }
        }
        return false;
    }

    /** Removes the transport of the mirror session sessionId, staged or running. */
    public final synchronized StagedTransport cancelBySession(String sessionId) {
        StagedApproval pending = this.pendingApproval;
        if (pending != null && sessionId.equals(pending.item.descriptor.id)) {
            this.pendingApproval = null;
            return pending.item;
        }
        return removeActive(null, sessionId);
    }

    private StagedTransport removeActive(String requestKey, String sessionId) {
        Iterator<StagedTransport> iterator = this.active.values().iterator();
        while (iterator.hasNext()) {
            StagedTransport transport = iterator.next();
            if (transport.requestKey.equals(requestKey) || transport.descriptor.id.equals(sessionId)) {
                iterator.remove();
                return transport;
            }
        }
        return null;
    }

    public final synchronized boolean isApprovedSource(String source) {
        return this.approvedSources.contains(source.trim().toLowerCase(java.util.Locale.ROOT));
    }

    public final Boolean isApproved(String source) {
        return isApprovedSource(source);
    }

    /** Whether a mirror data connection from source waits, may run, or is dropped. */
    public final synchronized ApprovalState admissionState(String source) {
        String address = source.trim().toLowerCase(java.util.Locale.ROOT);
        if (this.approvedSources.contains(address)) {
            return ApprovalState.APPROVED;
        }
        if (this.rejectedSources.contains(address)) {
            return ApprovalState.REJECTED;
        }
        return ApprovalState.PENDING;
    }

    @Override
    public final synchronized void close() {
        this.pendingApproval = null;
        this.active.clear();
        this.approvedSources.clear();
        this.rejectedSources.clear();
    }
}
