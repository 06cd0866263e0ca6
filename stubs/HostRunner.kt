// The host's side of every run: Robolectric is the device the app runs on here. Before the app
// starts, this registers the AndroidKeyStore stand-in, starts the stand-in servers, has the
// manifest's content providers installed, drops the libraries' per-process statics and registers
// the Google sign-in and video encoder stand-ins. The stubs
// package is shared with the app's sandbox instead of being loaded again inside it, so the tests
// read the same stand-in state that the app's requests changed.
package stubs

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox

class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("stubs.")
            .build()

    // As on a device, the manifest's content providers (WorkManager's start-up initializer, the
    // FileProvider) are installed before MetroApp.onCreate runs; Robolectric leaves that off by default.
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        // A device starts a new process for each run; here the sandbox lives on, so the statics
        // that the libraries keep for their process (each holding the last run's Application) are
        // dropped, as a new process would: the view-model factory, the start-up initializers and
        // WorkManager.
        fun sandboxed(className: String) = sandbox.bootstrappedClass<Any>(Class.forName(className, false, javaClass.classLoader))
        fun drop(className: String, vararg fields: String) {
            val type = sandboxed(className)
            fields.forEach { type.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        }
        drop("androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory", "_instance")
        drop("androidx.startup.AppInitializer", "sInstance")
        drop("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", "sDefaultInstance")
        super.beforeTest(sandbox, method, bootstrappedMethod)
        // Google sign-in's provider and the video encoder live in the app's sandbox, where the
        // credentials library and MediaCodec look for them.
        for (standIn in listOf("signin.GoogleSignInStandIn", "device.H264EncoderStandIn")) {
            sandboxed(standIn).getMethod("register").invoke(null)
        }
    }

    companion object {
        init {
            AndroidKeyStoreStub.install()
            StandIns.start()
        }
    }
}
