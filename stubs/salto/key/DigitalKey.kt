// Stand-in for the lock SDK's digital key, built from the binary key "<keyId>:<secret>" that the
// portal hands out as the invitation code.
package key

data class DigitalKey(val binaryKey: String) {
    fun keyId() = binaryKey.substringBefore(':', "").ifEmpty { null }

    fun matching(other: DigitalKey) = takeIf { it == other }
}
