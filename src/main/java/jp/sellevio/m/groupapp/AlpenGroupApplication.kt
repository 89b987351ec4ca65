/*
 * Sets up app-wide services when the process starts: Timber logging, a Picasso singleton that
 * downloads through OkHttp with a disk cache, and a Kodein container holding two Retrofit
 * instances, tagged "Api" and "PopInfo". All of these clients start from
 * createOkHttpClientBuilder, so they share its timeouts, protocol and logging. The PopInfo client
 * adds an Authorization header built from popInfoApiToken on each request, so the token can be set
 * after the client exists. An activity lifecycle callback keeps isMainActivityCreated in step with
 * MainActivity creation and destruction.
 */
package jp.sellevio.m.groupapp

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.KodeinAware
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.lazy
import com.github.salomonbrys.kodein.singleton
import com.jakewharton.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

import java.io.File
import java.util.Arrays
import java.util.concurrent.TimeUnit

import jp.sellevio.m.groupapp.log.ReleaseTree
import jp.sellevio.m.groupapp.model.manager.DataManager
import jp.sellevio.m.groupapp.model.manager.StoreCategoryManager
import jp.sellevio.m.groupapp.model.service.ServiceManager
import jp.sellevio.m.groupapp.view.top.MainActivity
import jp.quavalor.popinfo.sdk.Popinfo

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

/**
 * 全体に影響するクラス。
 * 各種初期化クラスはここで。
 *
 */
class AlpenGroupApplication : BaseAlpenApplication(), KodeinAware {

    /*リトロフィット*/

    /**リトロフィットタイムアウト**/
    private val OKHTTP_CONNECT_TIMEOUT: Long = 20000
    /**
     * Values are milliseconds, because the builder passes TimeUnit.MILLISECONDS: 20000 gives a 20
     * s connect timeout and 15000 gives 15 s for read and write.
     */
    private val OKHTTP_READ_TIMEOUT: Long = 15000
    private val OKHTTP_WRITE_TIMEOUT: Long = 15000

    /** HTTPキャッシュ上限 */
    private val MAX_DISK_CACHE_SIZE = 5 * 1024 * 1024 // 5 MB

    /**通信ログ**/
    private val mHttpLogging: HttpLoggingInterceptor = HttpLoggingInterceptor(
            HttpLoggingInterceptor.Logger { message -> Timber.tag("API LOG").d(message) }).apply {
        // BASIC logs only the request and response lines, so headers such as the PopInfo
        // Authorization value are not written to the log.
        level = HttpLoggingInterceptor.Level.BASIC
    }


    /**
     * The container is built on first access to kodein, and each singleton is created on first
     * retrieval, so string and resource lookups run at that point rather than at construction.
     */
    override val kodein by Kodein.lazy {
        // The "Api" and "PopInfo" tags tell the two Retrofit bindings apart, so a retrieval must
        // name its tag.
        bind<Retrofit>("Api") with singleton { setupAPIClient(getString(R.string.api_url), createApiClient()) }
        bind<Retrofit>("PopInfo") with singleton {
            setupAPIClient(
                    getString(R.string.popinfo_api_url),
                    createPopInfoClient()
            )
        }
        bind<DataManager>() with singleton { DataManager.newInstance(resources) }
        bind<StoreCategoryManager>() with singleton { StoreCategoryManager(resources) }
        import(ServiceManager.module)
        import(DataManager.module)
    }

    /**
     * Only the lifecycle callbacks below change this value. It becomes true when a MainActivity is
     * created and false when one is destroyed.
     */
    var isMainActivityCreated: Boolean = false
        private set

    /**
     * The PopInfo interceptor reads this value on each request. While it is null, String.format
     * writes "auth=null" into the header.
     */
    var popInfoApiToken: String? = null

    override fun onCreate() {
        super.onCreate()
        setupLogger()
        setupPicasso()

        Popinfo.registerLifecycleCallbacks(this)

        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity?) {}

            override fun onActivityStarted(activity: Activity?) {}

            override fun onActivityDestroyed(activity: Activity?) {
                if (activity is MainActivity) {
                    isMainActivityCreated = false
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity?, bundle: Bundle?) {}

            override fun onActivityStopped(activity: Activity?) {}

            override fun onActivityCreated(activity: Activity?, bundle: Bundle?) {
                if (activity is MainActivity) {
                    isMainActivityCreated = true
                }
            }

            override fun onActivityResumed(activity: Activity?) {}
        })
    }

    /**リリースツリーをセットアップする**/
    private fun setupLogger() {
        Timber.plant(ReleaseTree())

    }

    /**オリジナルpicassoのセットアップを行う
     * アプリケーションごとで1インスタンスが推奨のPicassoを、OkHttpClientを注入して新しくbuild*/
    private fun setupPicasso() {
        val builder = Picasso.Builder(this)

        // HTTPキャッシュを指定
        val fileCache = File(applicationContext.cacheDir, "picasso-cache")
        // 5 * 1024 * 1024 = 5242880 bytes, widened to Long for the Cache constructor.
        val cache = Cache(fileCache, MAX_DISK_CACHE_SIZE.toLong())

        // newBuilder keeps the base settings (HTTP/1.1, timeouts, logging) and adds the disk cache
        // only to Picasso's client, leaving the API clients uncached.
        val okHttpClient =
                createApiClient().newBuilder().cache(cache).build()

        builder.downloader(OkHttp3Downloader(okHttpClient))

        // Picassoのシングルトンインスタンスを作成
        val picasso = builder.build()
        // Picasso accepts a singleton instance only once, and a second call throws; this works
        // because Application.onCreate runs once per process.
        Picasso.setSingletonInstance(picasso)
    }

    /**--------------------------------------------------------
    リトロフィットの設定を行う
    -------------------------------------------------------- */

    /**
     * APIClientのセットアップを行う
     * @param baseUrl ベースURL
     * @param client  httpclient
     */
    internal fun setupAPIClient(baseUrl: String, client: OkHttpClient): Retrofit {

        // The RxJava call adapter lets service interfaces return Observables, and Gson converts
        // JSON bodies to and from model classes.
        return Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
    }


    internal fun createApiClient(): OkHttpClient {
        return createOkHttpClientBuilder().build()
    }

    internal fun createPopInfoClient(): OkHttpClient {
        // The token is read inside the lambda, so each request uses the current popInfoApiToken
        // and not the value from when the client was built.
        val interceptor = Interceptor { chain ->
            chain?.run {
                val newRequest = request().newBuilder()
                        .addHeader(
                                "Authorization",
                                String.format("PopinfoLogin auth=%s", popInfoApiToken)
                        ).build()
                chain.proceed(newRequest)
            }
        }

        // As a network interceptor, it runs after the logging application interceptor and only for
        // requests that go out to the network.
        return createOkHttpClientBuilder()
                .addNetworkInterceptor(interceptor)
                .build()
    }


    fun createOkHttpClientBuilder(): OkHttpClient.Builder {

        //プロトコル,ログ
        //読み書き,接続タイムアウトをセット
        return OkHttpClient.Builder()
                .protocols(Arrays.asList(Protocol.HTTP_1_1))
                .readTimeout(OKHTTP_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .connectTimeout(OKHTTP_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(OKHTTP_WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .addInterceptor(mHttpLogging)
    }


}
