// Stand-in for Flutter's MethodCall, which no registry serves: a method name and its arguments,
// a Map when the method takes named ones.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<String, *>)?.get(key) as T?
}
