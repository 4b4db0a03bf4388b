package app.core;

/**
 * One answer about an order: its status, id, checkout and payment QR addresses, when the QR
 * expires, how soon to ask again (1 to 30 s), and the recovery code once the order is paid.
 */
public final class OrderStatusUpdate {
    public final OrderStatus status;
    public final String orderId;
    public final String checkoutUrl;
    public final String paymentQrImageUrl;
    public final Long paymentQrExpiresAt;
    public final int pollAfterSeconds;
    public final String recoveryCode;

    public OrderStatusUpdate(OrderStatus status, String orderId, String checkoutUrl, String paymentQrImageUrl,
                             Long paymentQrExpiresAt, int pollAfterSeconds, String recoveryCode) {
        this.status = status;
        this.orderId = orderId;
        this.checkoutUrl = checkoutUrl;
        this.paymentQrImageUrl = paymentQrImageUrl;
        this.paymentQrExpiresAt = paymentQrExpiresAt;
        this.pollAfterSeconds = pollAfterSeconds;
        this.recoveryCode = recoveryCode;
    }
}
