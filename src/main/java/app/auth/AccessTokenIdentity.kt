/*
 * Holds an access token and application ID as a serializable value, treating tokens for which
 * s0_2.Y returns true as absent. Serialization goes through a proxy that rebuilds the object via
 * the primary constructor.
 */
package app.auth

import a9.s0_2
import com.facebook.AccessToken
import java.io.Serializable

class AccessTokenIdentity : Serializable {
    val accessToken: String?
    val applicationId: String

    constructor(
        accessTokenString: String?,
        applicationId: String
    ) {
        // Reading through the proxy re-runs this check, so a restored instance is normalized the
        // same way.
        this.accessToken = if (s0_2.Y(accessTokenString)) null else accessTokenString
        this.applicationId = applicationId
    }

    constructor(accessToken: AccessToken) : this(
        accessToken.m(),
        com.facebook.d0_2.m()
    )

    class SerializationProxy(
        private val accessTokenString: String?,
        private val appId: String
    ) : Serializable {
        // Called after deserialization to swap the proxy for a real AccessTokenIdentity.
        private fun readResolve(): Any =
            AccessTokenIdentity(accessTokenString, appId)

        companion object {
            private const val serialVersionUID = -2488473066578201069L
        }
    }

    private fun writeReplace(): Any =
        SerializationProxy(
            accessToken,
            applicationId
        )

    override fun equals(other: Any?): Boolean {
        if (other !is AccessTokenIdentity) {
            return false
        }

        return s0_2.e(
            other.accessToken,
            accessToken
        ) && s0_2.e(
            other.applicationId,
            applicationId
        )
    }

    override fun hashCode(): Int {
        // A null token contributes 0, so the hash then equals the application ID's hash.
        return (accessToken?.hashCode() ?: 0) xor applicationId.hashCode()
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
