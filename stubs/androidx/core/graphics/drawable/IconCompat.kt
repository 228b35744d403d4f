// Stand-in for androidx.core's IconCompat, which no registry here serves: hands on to
// android.graphics.drawable.Icon.
package androidx.core.graphics.drawable

import android.content.Context
import android.graphics.drawable.Icon

class IconCompat private constructor(private val icon: Icon) {
    fun toIcon(context: Context?): Icon = icon

    companion object {
        @JvmStatic
        fun createWithResource(context: Context, resId: Int) = IconCompat(Icon.createWithResource(context, resId))
    }
}
