/*
 * Its name forms URL paths and preference keys, for example "access_salto".
 */
package model

enum class CardProvider {
    salto;

    fun storageKey() = "access_$name"
}
