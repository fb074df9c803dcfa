/*
 * Wraps Kotlin iterators as libbox's StringIterator and NetworkInterfaceIterator. Each wrapper
 * only forwards hasNext and next, so it can be walked once.
 */
package vpn

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.StringIterator

/**
 * Hands Kotlin collections to libbox through its iterator types.
 */
fun PlatformIterator(iterator: Iterator<String>): StringIterator = object : StringIterator {
    override fun hasNext() = iterator.hasNext()
    override fun next() = iterator.next()
}

fun PlatformIterator(interfaces: ArrayList<NetworkInterface>): NetworkInterfaceIterator {
    // The iterator is taken here, so a change to the list after this call makes next fail.
    val iterator = interfaces.iterator()
    return object : NetworkInterfaceIterator {
        override fun hasNext() = iterator.hasNext()
        override fun next() = iterator.next()
    }
}
