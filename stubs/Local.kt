/*
 * Stand-in plumbing, not the app: the servers that stand in for the app's fixed hosts listen on
 * 127.0.0.1:443 over TLS. The build makes their key (target/tls/server.p12, named by -Dtls.key)
 * and a trust store holding its certificate; stubs/hosts maps the hosts to 127.0.0.1.
 */
package stubs

import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

private val tls: HandshakeCertificates by lazy {
    val pw = "changeit".toCharArray()
    val ks = KeyStore.getInstance("PKCS12")
    FileInputStream(System.getProperty("tls.key", "target/tls/server.p12")).use { ks.load(it, pw) }
    val cert = ks.getCertificate("local") as X509Certificate
    val held = HeldCertificate(KeyPair(cert.publicKey, ks.getKey("local", pw) as PrivateKey), cert)
    HandshakeCertificates.Builder().heldCertificate(held).build()
}

/** A TLS server on port 443 of the address the hosts map to, answering every request through [answer]. */
fun serve(answer: (RecordedRequest) -> MockResponse): MockWebServer = MockWebServer().apply {
    useHttps(tls.sslSocketFactory(), false)
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request)
    }
    start(InetAddress.getByName("license.example"), 443)
}
