/*
 * The user endpoints of the app's server: the purchases it holds for a list of purchase tokens,
 * and the verification and storing of one non-consumable purchase, which needs the user's auth
 * token. Every reply comes in the ApiResponse envelope.
 */
package user

import api.ApiResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import server.PurchaseInfoListResponse
import server.SaveInAppNonConsumablePurchaseResponse
import store.model.RemoteInAppNonConsumablePurchase

interface UserService {

    @GET("api/user/purchases")
    suspend fun getPurchases(
        @Query("purchase_token") purchaseItems: List<String>
    ): Response<ApiResponse<PurchaseInfoListResponse>>

    @POST("api/user/purchase_items")
    suspend fun verifyPurchase(
        @Body purchase: RemoteInAppNonConsumablePurchase,
        @Header("Authorization") authToken: String?
    ): Response<ApiResponse<SaveInAppNonConsumablePurchaseResponse>>
}
