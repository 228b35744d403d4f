/*
 * Converts loosely typed values from the Flutter method channel into the SDK's notification params
 * and environment, returning null when the input itself is null.
 */
package com.fendadex.fendadex_plugin

import com.fendadex.data.Environment
import com.fendadex.data.LibpeerServiceNotificationParams

fun maybeLibpeerServiceNotificationParamsFromMap(map: Map<String, *>?): LibpeerServiceNotificationParams? {
  if (map == null) return null

  // Each key is read with a safe cast, so a missing or wrongly typed entry becomes null instead of
  // throwing.
  return LibpeerServiceNotificationParams.Builder()
    .setTitle(map["title"] as? String)
    .setText(map["text"] as? String)
    .setSmallIconResId((map["smallIconResId"] as? Number)?.toInt())
    .setLargeIconResId((map["largeIconResId"] as? Number)?.toInt())
    .setCategory(map["category"] as? String)
    .setColor((map["color"] as? Number)?.toInt())
    .setPriority((map["priority"] as? Number)?.toInt())
    .setVisibility((map["visibility"] as? Number)?.toInt())
    .build()
}

fun maybeEnvironmentFromString(envString: String?): Environment? {
  if (envString == null) return null
  // Any other name passes through as a custom environment, e.g. "dev".
  return when (envString) {
    "production" -> Environment.production()
    "staging" -> Environment.staging()
    else -> Environment.custom(envString)
  }
}
