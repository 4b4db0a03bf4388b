/*
 * A two-argument callback that dispatches on kind. It can post a session update to the
 * coordinator's main handler, or admit a Windows screen-mirroring stream and ask for approval. It
 * can also run an action after a delay, or validate a recovery code typed on the purchase screen.
 * owner must be the type that kind's branch casts to.
 */
package app.core;

import com.ralsatro.receiver.commerce.PurchaseActivity;
import com.ralsatro.receiver.service.ReceiverService;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class TaskDispatcher implements BiTransform {
    public final int kind;
    public final Object owner;

    public TaskDispatcher(int i, Object obj) {
        this.kind = i;
        this.owner = obj;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Unit unit = Unit.INSTANCE;
        Object obj3 = this.owner;
        switch (this.kind) {
            case 0: {
                SessionInfo sessionInfo = (SessionInfo) obj2;
                ProtocolCoordinator protocolCoordinator = (ProtocolCoordinator) obj3;
                // The first argument is ignored; the session update is posted so it runs on the
                // main handler's thread.
                protocolCoordinator.mainHandler.post(new DispatchTask2(protocolCoordinator, sessionInfo, 14));
                return unit;
            }
            case 1: {
                StreamConfig config = (StreamConfig) obj;
                String address = (String) obj2;
                MediaUtil.checkParameterNotNull(config, "request");
                MediaUtil.checkParameterNotNull(address, "address");
                ProtocolCoordinator protocolCoordinator = (ProtocolCoordinator) obj3;
                ReceiverService consentService = protocolCoordinator.receiverService;
                CastProtocol castProtocol = CastProtocol.WINDOWS;
                CastingSource castingSource = new CastingSource(castProtocol, address, null, null, null);
                PeerSelector receivingGate = protocolCoordinator.allowsReceivingGate;
                CursorListener cursorListener = new CursorListener(1, receivingGate, PeerSelector.class, "runIfOpen", "runIfOpen(Lkotlin/jvm/functions/Function0;)Z", 0, 2);
                // The fresh id is shared by the session, the approval request and the ProtocolTask
                // callback, so all three refer to the same stream.
                String str = "windows-" + UUID.randomUUID();
                SessionInfo sessionInfo = new SessionInfo(str, castProtocol, MediaType.SCREEN_MIRROR);
                // If admission is refused, nothing further happens for this stream.
                if (PlaybackAdmission.INSTANCE.checkAdmission(consentService, sessionInfo, SessionRegistry.INSTANCE.currentSession(), true)) {
                    ProtocolTask callback = new ProtocolTask(consentService, config, str, cursorListener, 4);
                    ValueSupplier fallback = new ValueSupplier(14);
                    ApprovalStore.INSTANCE.requestApproval(consentService, castingSource, str, callback, fallback, 30000L);
                }
                return unit;
            }
            case 2: {
                long duration = ((Long) obj).longValue();
                Function0 task2 = (Function0) obj2;
                MediaUtil.checkParameterNotNull(task2, "action");
                ((ProtocolCoordinator) obj3).mainHandler.postDelayed(new TaskRunnable(5, task2), duration);
                return unit;
            }
            default: {
                String rawCode = (String) obj;
                Function1 publishResult = (Function1) obj2;
                Set trialInvitationErrorCodes = PurchaseActivity.trialInvitationErrorCodes;
                MediaUtil.checkParameterNotNull(rawCode, "rawCode");
                MediaUtil.checkParameterNotNull(publishResult, "publishResult");
                Locale locale = Locale.US;
                // Locale.US makes upper-casing independent of device locale; for example, "
                // abc-123 " becomes "ABC-123" before the format check.
                String candidate = StringUtils.trim(rawCode).toString().toUpperCase(locale);
                RecoveryError recoveryError;
                if (CodeValidator.FORMAT.matches(candidate)) {
                    recoveryError = RecoveryError.VALID;
                } else {
                    recoveryError = RecoveryError.INVALID_FORMAT;
                }
                PurchaseActivity purchaseActivity = (PurchaseActivity) obj3;
                // An invalid code sets the status text and publishes a RecoveryFailure with the
                // same message. A valid code marks the screen busy and hands the normalized code
                // to the executor.
                if (recoveryError != RecoveryError.VALID) {
                    purchaseActivity.setStatusText(PurchaseActivity.messageFor(recoveryError));
                    int messageRes = PurchaseActivity.messageFor(recoveryError);
                    publishResult.invoke(new RecoveryFailure(messageRes));
                } else {
                    String normalized = StringUtils.trim(rawCode).toString().toUpperCase(locale);
                    purchaseActivity.setBusy(true);
                    purchaseActivity.executor.execute(new ActionRunnable(purchaseActivity, normalized, publishResult, 12));
                }
                return unit;
            }
        }
    }
}
