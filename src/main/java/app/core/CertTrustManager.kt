package app.core

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Trusts a server chain the platform trusts, else one the pinned store (the bundled Let's Encrypt
 * root, which old Android versions lack) trusts.
 */
class CertTrustManager(
    private val defaultTrustManager: X509TrustManager,
    private val pinnedTrustManager: X509TrustManager,
) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        defaultTrustManager.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        try {
            defaultTrustManager.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            pinnedTrustManager.checkServerTrusted(chain, authType)
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> =
        defaultTrustManager.acceptedIssuers + pinnedTrustManager.acceptedIssuers
}
