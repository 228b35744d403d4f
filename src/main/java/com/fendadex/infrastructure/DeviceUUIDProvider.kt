/*
 * Gives the device uuid that permit requests and Libpeer init use.
 */
package com.fendadex.infrastructure

import java.util.UUID

interface DeviceUUIDProvider {
    val uuid: UUID
}
