// Stand-in for Google Play services' credential provider, which does "Sign in with Google" on a
// phone (a sign-in service, not rebuilt here). It answers a GetGoogleIdOption with a Google ID token
// credential for one stand-in account; the ID token is an unsigned JWT whose payload names the
// account, which the registration stand-in reads. HostRunner registers it the way the credentials
// library finds such a provider: a service of the app's package carrying the
// androidx.credentials.CREDENTIAL_PROVIDER_KEY meta-data. (Package `signin`, not `stubs`: the library
// loads it by name inside the app's sandbox.)
package signin

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        executor.execute {
            if (option == null) {
                callback.onError(NoCredentialException("No Google account option was asked for."))
            } else {
                val credential = GoogleIdTokenCredential.Builder()
                    .setId(EMAIL).setDisplayName(NAME).setIdToken(idToken(option.serverClientId))
                    .build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("Sign-in only.")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        /** The stand-in account that "signs in". */
        const val NAME = "Asha Verma"
        const val EMAIL = "asha.verma@example.com"

        private fun idToken(audience: String): String {
            fun part(json: JSONObject) =
                Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val header = JSONObject().put("alg", "none").put("typ", "JWT")
            val payload = JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
                .put("sub", EMAIL.hashCode().toUInt().toString()).put("email", EMAIL).put("name", NAME)
                .put("iat", System.currentTimeMillis() / 1000)
            return part(header) + "." + part(payload) + "."
        }

        /**
         * Adds the provider's service to the app's package, as the library's manifest would. The
         * Android 14+ framework credential service is switched off on this stand-in device (it would
         * answer nothing here), so the library turns to the registered provider.
         */
        @JvmStatic
        fun register() {
            ShadowServiceManager.setServiceAvailability("credential", false)
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
                name = GoogleSignInStandIn::class.java.name
                packageName = app.packageName
                applicationInfo = app.applicationInfo
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStandIn::class.java.name)
                }
            })
        }
    }
}
