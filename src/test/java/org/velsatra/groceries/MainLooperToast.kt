package org.velsatra.groceries

import android.content.Context
import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * On a phone the app's coroutines resume on the main thread, where its toasts are made. Compose's
 * test rule resumes them on the thread that the server's answer came on, which has no Looper, so
 * Robolectric's own Toast.makeText would fail there: this one makes the toast for the main looper.
 */
@Implements(Toast::class)
class MainLooperToast : ShadowToast() {
    companion object {
        @JvmStatic
        @Implementation(methodName = "makeText")
        fun makeTextForMainLooper(
            context: Context,
            text: CharSequence,
            duration: Int,
        ): Toast {
            val toast =
                ReflectionHelpers.callConstructor(
                    Toast::class.java,
                    ClassParameter.from(Context::class.java, context),
                    ClassParameter.from(Looper::class.java, Looper.getMainLooper()),
                )
            toast.setText(text)
            toast.duration = duration
            return toast
        }
    }
}
