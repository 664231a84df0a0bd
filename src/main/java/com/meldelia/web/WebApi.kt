/*
 * Declares the app's HTTP endpoints as a Retrofit interface. Retrofit turns each method into a
 * request whose path, headers and body come from the annotations. Each method returns an
 * unexecuted Call, which the caller runs with execute or enqueue. Almost every method takes the
 * Authorization value as a per-call header argument, so callers pass the token on each request.
 * Form posts send a map as a url-encoded body. Multipart uploads send the file as a part and put
 * the remaining parameters in the query string. Methods typed Call<Any> get Gson's untyped maps
 * and lists.
 */
package com.meldelia.web

import com.meldelia.model.AdvocateDeletionDetailsResponse
import com.meldelia.model.ChatInboxListModel
import com.meldelia.model.ClickToReviewSiteResponse
import com.meldelia.model.CommonResponse
import com.meldelia.model.ContactSubjects
import com.meldelia.model.ContactUsModel
import com.meldelia.model.CreateGroupModel
import com.meldelia.model.DeletionResponse
import com.meldelia.model.DownTiersModel
import com.meldelia.model.ExtraPayModel
import com.meldelia.model.FieldConfiguration
import com.meldelia.model.GroupListModel
import com.meldelia.model.ImageUploadModel
import com.meldelia.model.LeadHistory
import com.meldelia.model.LeftMenuModel
import com.meldelia.model.MyNetworkUserModel
import com.meldelia.model.NoteModel
import com.meldelia.model.NotificationModel
import com.meldelia.model.ProductDetails
import com.meldelia.model.ReSellerCompanyModel
import com.meldelia.model.ReferralProductModel
import com.meldelia.model.ReviewSettingsResponse
import com.meldelia.model.SalesRepModel
import com.meldelia.model.SaveCompanyReviewResponse
import com.meldelia.model.SharePermissionModel
import com.meldelia.model.SuccessModel
import com.meldelia.model.TwilioAccessTokenModel
import com.meldelia.model.UserListModel
import com.meldelia.model.UserMessageModel
import com.meldelia.model.UtilityImageModel
import com.meldelia.model.VerificationResponse
import com.google.gson.JsonElement

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * [WebApi] interface containing all the web service methods, this will return the Call object of retrofit.
 */
interface WebApi {

    /**
     * Unlike the other form posts, the caller also passes an explicit Content-Type header value
     * next to the Authorization value. The login parameters go in the url-encoded form body built
     * from the map.
     */
    @FormUrlEncoded
    @POST("login")
    fun getUserLogin(@FieldMap params: Map<String, String>, @Header("Content-Type") headers: String, @Header("Authorization") authorization: String): Call<Any>

    /**
     * Returns a raw Gson JsonElement tree rather than a model class, so the caller reads the chart
     * fields from the tree itself.
     */
    @FormUrlEncoded
    @POST("chart")
    fun getChart(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<JsonElement>

    /**
     * The company code becomes a path segment, which Retrofit URL-encodes, and app_type is added
     * as a query parameter; for example, code ABC and type android give
     * companyCode/ABC?app_type=android.
     */
    @GET("companyCode/{input}")
    fun getCompanyDesign(@Path("input") companyCode: String, @Query("app_type") appType: String, @Header("Authorization") authorization: String): Call<Any>

    /**
     * Both values fill path segments in order, and the Int is converted with toString; code ABC
     * and count 3 request fieldsconfig/ABC/3.
     */
    @GET("fieldsconfig/{input}/{input2}")
    fun getFieldConfiguration(@Path("input") companyCode: String, @Path("input2") count: Int, @Header("Authorization") authorization: String): Call<FieldConfiguration>

    /**
     * Calls the same getContactPhone endpoint as getContactDetails below, but returns an untyped
     * body and sends an extra Content-Type header; getContactDetails parses the same response into
     * ContactUsModel.
     */
    @GET("getContactPhone/{input}")
    fun getContactUS(@Path("input") companyCode: String, @Header("Content-Type") headers: String, @Header("Authorization") authorization: String): Call<Any>

    @GET("getContactPhone/{input}")
    fun getContactDetails(@Path("input") companyId: String, @Header("Authorization") authorization: String): Call<ContactUsModel>

    @GET("getContactSubjects/{companyId}")
    fun getContactSubjects(@Path("companyId") companyId: String, @Header("Authorization") authorization: String): Call<ContactSubjects>

    @FormUrlEncoded
    @POST("contactUs")
    fun sendMailContact(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<CommonResponse>

    /**
     * A GET has no body, so the Content-Type value here travels only as a plain request header.
     */
    @GET("getDownTierMembers/{input}")
    fun getDownTierList(@Path("input") userId: String, @Header("Content-Type") headers: String, @Header("Authorization") authorization: String): Call<DownTiersModel>

    /**
     * Sends two named form fields instead of a map, so the body always holds exactly company_code
     * and lang_code.
     */
    @FormUrlEncoded
    @POST("reslangdata")
    fun getLanguageData(@Field("company_code") companyCode: String, @Field("lang_code") langCode: String, @Header("Authorization") authorization: String): Call<LangModel>

    @FormUrlEncoded
    @POST("getProducts")
    fun getProducts(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<ProductDetails>

    @FormUrlEncoded
    @POST("lead")
    fun leadHistory(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<LeadHistory>

    @FormUrlEncoded
    @POST("notes")
    fun leadNotes(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<NoteModel>

    @GET("salesRepList/{input}")
    fun getCompanySalesRep(@Path("input") companyCode: String, @Header("Authorization") authorization: String): Call<SalesRepModel>

    @FormUrlEncoded
    @POST("logout")
    fun userLogout(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<Any>

    @FormUrlEncoded
    @POST("addLead")
    fun addLead(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<Any>

    @Multipart
    @POST("addLead")
    fun addLeadWithDocumentUpload(@Part file: MultipartBody.Part, @QueryMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<Any>

    @FormUrlEncoded
    @POST("editLead")
    fun editLead(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<CommonResponse>

    /**
     * Posts the file to uploadUtilityImageRef, not to editLead. It uses the same file part plus
     * query string layout as addLeadWithDocumentUpload.
     */
    @Multipart
    @POST("uploadUtilityImageRef")
    fun editLeadWithDocumentUpload(@Part file: MultipartBody.Part, @QueryMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<UtilityImageModel>

    /**
     * Same file part plus query string layout, but the target path is uploadUtilityImageAdv.
     */
    @Multipart
    @POST("uploadUtilityImageAdv")
    fun editProfileWithDocumentUpload(@Part file: MultipartBody.Part, @QueryMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<UtilityImageModel>

    /**
     * With a file, the profile update goes as multipart; updateAdvocateWithoutProfile below posts
     * to the same updateInfo path with the parameters only in the query string.
     */
    @Multipart
    @POST("updateInfo")
    fun updateAdvocateProfile(@Part file: MultipartBody.Part, @QueryMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<Any>

    /**
     * Has no body parameter, so Retrofit sends this POST with an empty body and all data in the
     * query string.
     */
    @POST("updateInfo")
    fun updateAdvocateWithoutProfile(@QueryMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<Any>

    @FormUrlEncoded
    @POST("readNotification")
    fun readNotification(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<CommonResponse>

    @FormUrlEncoded
    @POST("deleteNotification")
    fun deleteUserNotification(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<CommonResponse>

    /**
     * This method and reSendVerificationCode are the only ones here with no Authorization header.
     * The path is used with its trailing ?, and the parameters travel in the form body.
     */
    @FormUrlEncoded
    @POST("start?")
    fun sendVerificationCode(@FieldMap params: HashMap<String, String>): Call<VerificationResponse>

    /**
     * Same request shape as sendVerificationCode, but it posts to check? instead of start?.
     */
    @FormUrlEncoded
    @POST("check?")
    fun reSendVerificationCode(@FieldMap params: HashMap<String, String>): Call<VerificationResponse>

    @FormUrlEncoded
    @POST("register")
    fun createNewAdvocate(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<Any>

    /**
     * Multipart twin of createNewAdvocate: it uses the same register path, sends the photo as the
     * file part and puts the other registration fields in the query string.
     */
    @Multipart
    @POST("register")
    fun createAccountWithUploadPhoto(@Part file: MultipartBody.Part, @QueryMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<Any>

    @FormUrlEncoded
    @POST("forgetPass")
    fun sendForgotPassword(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<CommonResponse>

    @FormUrlEncoded
    @POST("getProductsApp")
    fun getProductTierList(@FieldMap params: HashMap<String, String>, @Header("Authorization") authorization: String): Call<ReferralProductModel>

    /**
     * Takes the same kind of map and returns the same ReferralProductModel as getProductTierList,
     * but posts to refPageProductsAppPost.
     */
    @FormUrlEncoded
    @POST("refPageProductsAppPost")
    fun getProductTierListShow(@FieldMap params: HashMap<String, String>, @Header("Authorization") authorization: String): Call<ReferralProductModel>

    @FormUrlEncoded
    @POST("getResellerCompanies")
    fun getReSellerCompanyDetails(@FieldMap params: HashMap<String, String>, @Header("Authorization") authorization: String): Call<ReSellerCompanyModel>

    @FormUrlEncoded
    @POST("changePassword")
    fun sendChangePassword(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<CommonResponse>

    @FormUrlEncoded
    @POST("resetPassword")
    fun sendResetPassword(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<CommonResponse>

    @FormUrlEncoded
    @POST("saveCompanyReview")
    fun saveCompanyReview(@FieldMap params: HashMap<String, String>, @Header("Authorization") authorization: String): Call<SaveCompanyReviewResponse>

    /**
     * Same parameter map and response type as saveCompanyReview, sent to updateCompanyReview.
     */
    @FormUrlEncoded
    @POST("updateCompanyReview")
    fun updatedCompanyReview(@FieldMap params: HashMap<String, String>, @Header("Authorization") authorization: String): Call<SaveCompanyReviewResponse>

    @FormUrlEncoded
    @POST("clickToReviewSite")
    fun clickToReviewSite(@FieldMap params: HashMap<String, String>, @Header("Authorization") authorization: String): Call<ClickToReviewSiteResponse>

    @GET("companyReviewSettings/{companyId}")
    fun getCompanyRatingSettings(@Path("companyId") companyId: String, @Header("Authorization") authorization: String): Call<ReviewSettingsResponse>

    /**
     * A GET carries no form body, so each map entry is sent as a URL-encoded key=value query
     * parameter.
     */
    @GET("getAdvocateDeletionDetails")
    fun getAdvocateDeletionDetails(@QueryMap params: HashMap<String, String>, @Header("Authorization") authorization: String): Call<AdvocateDeletionDetailsResponse>

    @FormUrlEncoded
    @POST("advocateDeletionRequest")
    fun advocateDeletionRequest(@FieldMap params: HashMap<String, String>, @Header("Authorization") authorization: String): Call<DeletionResponse>

    @GET("notification/{user_id}")
    fun getUserNotification(@Path("user_id") userId: String, @Header("Authorization") authorization: String): Call<NotificationModel>

    /**
     * Returns the same LeadHistory type as leadHistory, so both lists parse into one model shape.
     */
    @FormUrlEncoded
    @POST("getAllMLMLeads")
    fun getALLMLMLead(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<LeadHistory>

    /**
     * The user id becomes the last path segment, so id 42 requests affiliatebonus/42.
     */
    @GET("affiliatebonus/{user_id}")
    fun getExtraPay(@Path("user_id") userId: String, @Header("Authorization") authorization: String): Call<ExtraPayModel>


    @FormUrlEncoded
    @POST("getSideBarSettings")
    fun getLeftNavigationMenu(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<LeftMenuModel>

    @FormUrlEncoded
    @POST("getAmountDetails")
    fun getUserAmount(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<MyNetworkUserModel>

    @FormUrlEncoded
    @POST("getSharingPermission")
    fun sharePermission(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<SharePermissionModel>

    /**
     * Untyped Call<Any>: the caller reads the bonus values out of Gson's maps.
     */
    @FormUrlEncoded
    @POST("bonus")
    fun getUserBonus(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<Any>

    @FormUrlEncoded
    @POST("twilio/accessToken")
    fun getTwilioAccess(@FieldMap param: HashMap<String, String>, @Header("Authorization") authorization: String): Call<TwilioAccessTokenModel>

    /**
     * CHAT WEB SERVICES
     */
    @GET
    fun getUserList(@Url inboxURL: String, @Header("Authorization") authorization: String): Call<UserListModel>

    @GET
    fun getUserMessage(@Url inboxURL: String, @Header("Authorization") authorization: String): Call<UserMessageModel>

    @GET
    fun addUserInGroup(@Url inboxURL: String, @Header("Authorization") authorization: String): Call<SuccessModel>

    /**
     * Returns an untyped body, so the caller reads the result from Gson's maps and lists.
     */
    @GET
    fun createNewConversionId(@Url inboxURL: String, @Header("Authorization") authorization: String): Call<Any>

    @GET
    fun createNewGroup(@Url inboxURL: String, @Header("Authorization") authorization: String): Call<CreateGroupModel>

    @GET
    fun getMessageInbox(@Url inboxURL: String, @Header("Authorization") authorization: String): Call<ChatInboxListModel>

    @GET
    fun getUserMessages(@Url inboxURL: String, @Header("Authorization") authorization: String): Call<Any>

    @GET
    fun getGroupInbox(@Url inboxURL: String, @Header("Authorization") authorization: String): Call<GroupListModel>

    /**
     * The URL comes first here, and the image goes as a single multipart part, with the
     * Authorization header as on the other chat calls.
     */
    @Multipart
    @POST
    fun uploadChatImage(@Url uploadImageUrl: String, @Part file: MultipartBody.Part, @Header("Authorization") authorization: String): Call<ImageUploadModel>
}
