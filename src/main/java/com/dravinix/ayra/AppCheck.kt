/*
 * Checks that the installed package is signed only by one expected certificate. certs reads the
 * signer certificates from PackageManager and hashes each one to lowercase hex SHA-256, and
 * genuine compares every hash with the constant and caches the answer.
 */
package com.dravinix.ayra

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * 以发行签名证书指纹自检是否为本应用的本人发行包。
 */
object AppCheck {
    private const val RELEASE_CERT = "f0c81a25bb24de73cce259759a14e514f02870457f6285bc065a3bbfe1a0435d"

    /**
     * Stays null until the first genuine call; after that, the result, including a false from a
     * failed lookup, is reused for the life of the process.
     */
    @Volatile private var cached: Boolean? = null

    fun genuine(c: Context): Boolean {
        cached?.let { return it }
        val ok = try {
            val list = certs(c)
            // An empty list gives false, so a package with no signers never passes.
            list.isNotEmpty() && list.all { it == RELEASE_CERT }
        } catch (e: Exception) { false }
        cached = ok
        return ok
    }

    private fun certs(c: Context): List<String> {
        val pm = c.packageManager
        val sigs = if (Build.VERSION.SDK_INT >= 28) {
            val pi = pm.getPackageInfo(c.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val si = pi.signingInfo ?: return emptyList()
            // With multiple signers the current set is used; otherwise the whole rotation history
            // must match.
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION")
            val pi = pm.getPackageInfo(c.packageName, PackageManager.GET_SIGNATURES)
            pi.signatures
        } ?: emptyArray<Signature>()
        // Each byte becomes two hex digits, for example 0x0A as "0a", giving 64 characters per
        // certificate.
        return sigs.map { s ->
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }
}
