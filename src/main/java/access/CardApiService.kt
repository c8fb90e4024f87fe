/*
 * Turns the portal's badge endpoints into callback calls. Each call builds a Retrofit proxy from
 * Koin and runs the suspend request in the main scope. The result goes to onSuccess, and any
 * thrown error, from HTTP or from the Koin lookup, goes to onFailed. Both callbacks therefore run
 * on the main thread.
 */
package access

import com.mitanix.library_access.data.json.response.BadgeDataJson
import coroutines.CoroutineLauncher
import model.CardProvider
import org.koin.core.context.GlobalContext
import retrofit2.Retrofit
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The portal's card API; each call takes Koin's Retrofit anew, as the locale may have changed. */
object CardApiService {
    /**
     * Sent by its name in the type query, as in ?type=VIRTUAL.
     */
    enum class CardType { VIRTUAL }

    private interface Api {
        /**
         * Retrofit fills path values with toString, so salto gives access/salto/badges.
         */
        @GET("access/{provider}/badges")
        suspend fun badges(@Path("provider") provider: CardProvider): List<BadgeDataJson>

        @POST("access/{provider}/badges")
        suspend fun generate(@Path("provider") provider: CardProvider, @Query("type") type: CardType): BadgeDataJson

        @POST("access/{provider}/badges/{id}/activate")
        suspend fun activate(@Path("provider") provider: CardProvider, @Path("id") id: String, @Query("manual") manual: Boolean)

        @DELETE("access/{provider}/badges/{id}")
        suspend fun delete(@Path("provider") provider: CardProvider, @Path("id") id: String)
    }

    private fun <R> call(request: suspend Api.() -> R, onFailed: () -> Unit, onSuccess: (R) -> Unit) {
        CoroutineLauncher.launch {
            // Only the request sits inside runCatching, so an exception thrown by onSuccess itself
            // is not turned into onFailed.
            runCatching { GlobalContext.get().get<Retrofit>().create(Api::class.java).request() }
                .fold(onSuccess) { onFailed() }
        }
    }

    fun loadBadges(provider: CardProvider, onSuccess: (List<BadgeDataJson>) -> Unit, onFailed: () -> Unit) =
        call({ badges(provider) }, onFailed, onSuccess)

    fun generateCard(provider: CardProvider, type: CardType, onSuccess: (String) -> Unit, onFailed: () -> Unit) =
        call({ generate(provider, type).getInvitationCode() }, onFailed, onSuccess)

    fun activateCard(provider: CardProvider, id: String, manual: Boolean, onSuccess: () -> Unit, onFailed: () -> Unit) =
        call({ activate(provider, id, manual) }, onFailed) { onSuccess() }

    /**
     * Failures call nothing, so the caller learns only of success.
     */
    fun deleteCard(provider: CardProvider, id: String, onSuccess: () -> Unit) =
        call({ delete(provider, id) }, {}) { onSuccess() }
}
