/*
 * The Builder keeps each field separately, every one starting as null, and build copies them into
 * the immutable params. Each setter returns the builder so calls chain, and the last value set for
 * a field wins. Passing null to a setter puts that field back to unset.
 */
package com.fendadex.data

/**
 * The notification that LibpeerService shows while in the foreground; a null value leaves the
 * service's manifest meta-data or defaults in place.
 */
data class LibpeerServiceNotificationParams(
    val title: String?,
    val text: String?,
    val smallIconResId: Int?,
    val largeIconResId: Int?,
    val category: String?,
    val color: Int?,
    val priority: Int?,
    val visibility: Int?,
) {
    class Builder {
        private var title: String? = null
        private var text: String? = null
        private var smallIconResId: Int? = null
        private var largeIconResId: Int? = null
        private var category: String? = null
        private var color: Int? = null
        private var priority: Int? = null
        private var visibility: Int? = null

        fun setTitle(title: String?) = apply { this.title = title }
        fun setText(text: String?) = apply { this.text = text }
        fun setSmallIconResId(smallIconResId: Int?) = apply { this.smallIconResId = smallIconResId }
        fun setLargeIconResId(largeIconResId: Int?) = apply { this.largeIconResId = largeIconResId }
        fun setCategory(category: String?) = apply { this.category = category }
        fun setColor(color: Int?) = apply { this.color = color }
        fun setPriority(priority: Int?) = apply { this.priority = priority }
        fun setVisibility(visibility: Int?) = apply { this.visibility = visibility }

        /**
         * The arguments are positional, so their order must match the primary constructor's
         * parameters.
         */
        fun build() = LibpeerServiceNotificationParams(
            title, text, smallIconResId, largeIconResId, category, color, priority, visibility,
        )
    }
}
