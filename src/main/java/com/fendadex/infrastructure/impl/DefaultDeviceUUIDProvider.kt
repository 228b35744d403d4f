/*
 * The getter reads the stored string on each access and creates and saves a new uuid only when
 * none is stored.
 */
package com.fendadex.infrastructure.impl

import android.content.Context

import com.fendadex.infrastructure.DeviceUUIDProvider

import java.util.UUID

/**
 * A random uuid made on first use and kept in the app's SharedPreferences, so it stays the same
 * from run to run.
 */
internal class DefaultDeviceUUIDProvider(context: Context) : DeviceUUIDProvider {
    private val preferences = context.getSharedPreferences("com.fendadex", Context.MODE_PRIVATE)

    override val uuid: UUID
        get() = preferences.getString(KEY, null)?.let(UUID::fromString)
            ?: UUID.randomUUID().also { preferences.edit().putString(KEY, it.toString()).apply() }

    private companion object {
        const val KEY = "device_uuid"
    }
}
