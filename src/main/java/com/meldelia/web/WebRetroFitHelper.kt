/*
 * Builds Retrofit instances for WebServices.BASE_URL, BASE_URL_CHAT and SMS_BASE_URL that share
 * one setup: a Gson converter, an RxJava2 call adapter and an OkHttp client with logging and fixed
 * timeouts. Each create method asks getHttpClient for a new client. The get methods build a new
 * instance whenever the shared retrofit field is null.
 */
package com.meldelia.web

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object WebRetroFitHelper {

    /**
     * Checked by each get method; while it is null, they build an instance instead of returning
     * this one.
     */
    private var retrofit: Retrofit? = null


    /**
     * Method to get the retrofit api call object
     * @return retrofit
     */
    fun createRetrofit(): Retrofit {
        // Every call builds a separate OkHttpClient, so these Retrofit instances share no
        // connection pool or dispatcher.
        val httpClient = getHttpClient()

        // Retrofit requires the base URL to end with a slash, and relative WebApi paths such as
        // login are appended to it. The RxJava2 adapter allows Observable-style return types,
        // while Call returns use Retrofit's built-in adapter.
        val retrofit = Retrofit.Builder().baseUrl(WebServices.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient)
                .build()
        return retrofit
    }

    private fun getHttpClient(): OkHttpClient {
        val interceptor = HttpLoggingInterceptor()
        // Only request lines and status codes are logged, so tokens and passwords stay out of the log
        interceptor.level = HttpLoggingInterceptor.Level.BASIC
        // Connecting may take up to two minutes, and each read or write waits at most 45 seconds.
        // As an application interceptor, the logger runs once per call even if OkHttp follows
        // redirects.
        val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .readTimeout(45, TimeUnit.SECONDS)
                .writeTimeout(45, TimeUnit.SECONDS)
                .addInterceptor(interceptor).build()
        return okHttpClient
    }






    /**
     * Retrofit For Chat Module
     */
    fun createChatRetrofit(): Retrofit {
        val httpClient = getHttpClient()

        // Relative URLs passed through @Url by the chat methods resolve against this base.
        val retrofit = Retrofit.Builder().baseUrl(WebServices.BASE_URL_CHAT)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient)
                .build()
        return retrofit
    }
    fun getRetrofitInstance(): Retrofit {
        if (WebRetroFitHelper.retrofit == null) {
            return WebRetroFitHelper.createRetrofit()
        }
        return retrofit as Retrofit
    }
     fun getRetrofitChatInstance(): Retrofit {
        // Builds through createChatRetrofit only when the shared field is null.
        if (WebRetroFitHelper.retrofit == null) {
            return WebRetroFitHelper.createChatRetrofit()
        }
        return retrofit as Retrofit
    }


    /**
     * Retrofit for SMS verification
     */
    fun getRetrofitSMSVerificationInstance(): Retrofit{
        if (WebRetroFitHelper.retrofit == null) {
            return WebRetroFitHelper.createSMSRetrofit()
        }
        return retrofit as Retrofit
    }

    /**
     * Reached only through getRetrofitSMSVerificationInstance; it uses the same setup against
     * SMS_BASE_URL.
     */
    private fun createSMSRetrofit(): Retrofit {
        val httpClient = getHttpClient()

        val retrofit = Retrofit.Builder().baseUrl(WebServices.SMS_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient)
                .build()
        return retrofit
    }

}
