/*
 * Builds the Koin dependency graph for the app. Screen view models receive the application and a
 * repository, and each repository wraps a FreyaApiService proxy created from one shared Retrofit
 * instance. Retrofit uses the OkHttpClient built here, which carries the headers interceptor.
 * Because every provider is created lazily on first request, the stored base URL is read when
 * Retrofit is first resolved and then kept for the life of that singleton.
 */
package de.blinkt.openvpn

import de.blinkt.openvpn.remote.HeadersInterceptor
import de.blinkt.openvpn.remote.service.FreyaApiService
import de.blinkt.openvpn.repo.AdsUnitRepository
import de.blinkt.openvpn.repo.AdsUnitRepositoryImpl
import de.blinkt.openvpn.repo.FirebaseTokenRepository
import de.blinkt.openvpn.repo.FirebaseTokenRepositoryImpl
import de.blinkt.openvpn.repo.ServersRepository
import de.blinkt.openvpn.repo.ServersRepositoryImpl
import de.blinkt.openvpn.repo.UserRepository
import de.blinkt.openvpn.repo.UserRepositoryImpl
import de.blinkt.openvpn.viewmodel.ForgotPasswordViewModel
import de.blinkt.openvpn.viewmodel.LoginViewModel
import de.blinkt.openvpn.viewmodel.MainViewModel
import de.blinkt.openvpn.viewmodel.ProfileViewModel
import de.blinkt.openvpn.viewmodel.RegisterViewModel
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.bind
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

var BASE_URL_VALUE = "https://service.example"

val freyaKoinModule = module {

    // ViewModel's
    viewModel {
        RegisterViewModel(
            androidApplication(),
            get()
        )
    }

    viewModel {
        LoginViewModel(
            androidApplication(),
            get()
        )
    }
    viewModel {
        ForgotPasswordViewModel(
            androidApplication(),
            get()
        )
    }
    viewModel {
        ProfileViewModel(
            androidApplication(),
            get()
        )
    }
    // Declared with single rather than viewModel, so every caller gets the same instance instead
    // of one scoped to a ViewModelStore; the three get() calls are resolved by parameter type.
    single {
        MainViewModel(
            androidApplication(),
            get(),
            get(),
            get()
        )
    }

    // Repositories
    single {
        // Each repository calls create itself, so each gets its own service proxy, but all of them
        // share the same Retrofit and client.
        ServersRepositoryImpl(
            get<Retrofit>().create(FreyaApiService::class.java)
        )
    } bind ServersRepository::class

    single {
        FirebaseTokenRepositoryImpl(
            get<Retrofit>().create(FreyaApiService::class.java)
        )
    } bind FirebaseTokenRepository::class

    single {
        UserRepositoryImpl(
            get<Retrofit>().create(FreyaApiService::class.java),
            SharedPrefHelper.getInstance(androidApplication())
        )
    } bind UserRepository::class

    single {
        AdsUnitRepositoryImpl(
            get<Retrofit>().create(FreyaApiService::class.java)
        )

    } bind AdsUnitRepository::class

    single {
        HttpLoggingInterceptor().apply { setLevel(HttpLoggingInterceptor.Level.BODY) }
    }

    single { HeadersInterceptor(androidApplication()) }
    single { Retrofit.Builder() }
    single { OkHttpClient.Builder() }
    // The builder from the single above is mutated in place by apply, so anything else that
    // resolves OkHttpClient.Builder sees the interceptor and the 60-second timeouts already added.
    single {
        val okHttpClientBuilder = get<OkHttpClient.Builder>()
        okHttpClientBuilder.apply {
            addInterceptor(get<HeadersInterceptor>())
            connectTimeout(60, TimeUnit.SECONDS)
            writeTimeout(60, TimeUnit.SECONDS)
            readTimeout(60, TimeUnit.SECONDS)
        }
        okHttpClientBuilder.build()
    }

    single {
        val sharedPrefHelper = SharedPrefHelper.getInstance(androidContext())
        val baseUrl = sharedPrefHelper.baseUrl

        get<Retrofit.Builder>()
            .baseUrl("$baseUrl/api/app/")
            .client(get())
            .addConverterFactory(MoshiConverterFactory.create().withNullSerialization())
            .build()
    }
}
