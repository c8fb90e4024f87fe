/*
 * Shares the card-check flow of provider managers: a check fetches the portal's badges through
 * CardApiService, caches them as JSON in the access preferences, and hands the chosen badge to the
 * implementor's handleSdkCard or handleNoSdkCard. When the portal call fails, the check falls back
 * to the cache instead. Manual activation and revocation start from the first cached badge and end
 * in checkCard, so cardState is set again by that same path.
 */
package access

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import com.mitanix.library_access.SharryAccess
import com.mitanix.library_access.data.json.response.BadgeDataJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import model.CardProvider
import model.CardState
import sdk.SdkManager

private val badgesAdapter = Moshi.Builder().build()
    .adapter<List<BadgeDataJson>>(Types.newParameterizedType(List::class.java, BadgeDataJson::class.java))

/** The badge with the id [key], or the first one when [key] is null. */
private fun List<BadgeDataJson>.pick(key: String?) = firstOrNull { key == null || it.getId() == key }

/** An access card provider's manager: card checks through the portal, and what it keeps in the access preferences. */
interface AccessManager<T> {
    val cardState: MutableLiveData<CardState>
    val cardProvider: CardProvider
    val sdkManager: SdkManager

    private val preferences get() = SharryAccess.getSharedPreferences()
    /**
     * For example, salto gives "access_salto_badges".
     */
    private val badgesKey get() = cardProvider.storageKey() + "_badges"

    fun setPreferredActivity(activity: Activity)
    fun initAccess()
    fun destroy()
    fun checkCard()
    fun issueCard()
    fun handleSdkCard(card: T, cardApi: BadgeDataJson?)
    fun handleNoSdkCard(cardApi: BadgeDataJson?)
    fun unregisterEndpoint()
    fun stopScanning()

    fun supportsNfc(context: Context) = context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)

    fun resumeAccess() = checkCard()

    fun refreshSdkCards() = checkCard()

    /**
     * On failure, the badge is picked by the same key rule from the last list the portal sent.
     */
    fun checkWhenIsSdkCard(card: T, key: String?) = CardApiService.loadBadges(cardProvider, {
        saveBadgesCache(it)
        handleSdkCard(card, it.pick(key))
    }) { tryToLoadCardFromCache(card, key) }

    fun checkWhenIsNotSdkCard() = CardApiService.loadBadges(cardProvider, {
        saveBadgesCache(it)
        handleNoSdkCard(it.firstOrNull())
    }) { handleNoSdkCard(loadBadgesCache().firstOrNull()) }

    fun tryToLoadCardFromCache(card: T, key: String?) = handleSdkCard(card, loadBadgesCache().pick(key))

    /**
     * Nothing is sent while the cache is empty, and a failed activation is dropped, leaving
     * cardState as it was.
     */
    fun activateCardManually() {
        loadBadgesCache().firstOrNull()?.let {
            CardApiService.activateCard(cardProvider, it.getId(), true, { checkCard() }, {})
        }
    }

    fun revokeCard() {
        loadBadgesCache().firstOrNull()?.let {
            // deleteCard reports no failure, so the key stays unless the portal confirms the
            // delete.
            CardApiService.deleteCard(cardProvider, it.getId()) {
                removeBinaryKey()
                checkCard()
            }
        }
    }

    fun openDoorManually() = sdkManager.startScanning()

    fun saveBadgesCache(list: List<BadgeDataJson>) = preferences.edit { putString(badgesKey, badgesAdapter.toJson(list)) }

    /**
     * A missing entry or a null parse gives an empty list.
     */
    fun loadBadgesCache(): List<BadgeDataJson> = preferences.getString(badgesKey, null)?.let(badgesAdapter::fromJson).orEmpty()

    fun removeBadgesCache() = preferences.edit { remove(badgesKey) }

    /**
     * The ids are kept as a set, so duplicates collapse; for example, ["7", "7"] stores {"7"}.
     */
    fun saveIgnoredCard(list: List<String>) =
        preferences.edit { putStringSet(cardProvider.storageKey() + "_ignored", list.toSet()) }

    /** The key stored for the provider alone, before keys were kept per user. */
    fun loadBinaryKey(): String? = preferences.getString(cardProvider.storageKey(), null)

    fun removeBinaryKey() = preferences.edit { remove(cardProvider.storageKey()) }
}
