/*
 * Registers six API service interfaces for dependency injection, each built by Retrofit from the
 * instance tagged "Api" and cached as a singleton after first use.
 */
package jp.sellevio.m.groupapp.model.service

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.singleton
import retrofit2.Retrofit

object ServiceManager {

    /**
     * Retrofit is looked up only when a service is first requested, so the container importing
     * this module must also bind a Retrofit tagged "Api".
     */
    val module = Kodein.Module {
        bind<InformationService>() with singleton { instance<Retrofit>(tag = "Api").create(InformationService::class.java) }
        bind<PopularItemService>() with singleton { instance<Retrofit>(tag = "Api").create(PopularItemService::class.java) }
        bind<ItemService>() with singleton { instance<Retrofit>(tag = "Api").create(ItemService::class.java) }
        bind<ShopService>() with singleton { instance<Retrofit>(tag = "Api").create(ShopService::class.java) }
        bind<MyStoreService>() with singleton { instance<Retrofit>(tag = "Api").create(MyStoreService::class.java) }
        bind<VersionService>() with singleton { instance<Retrofit>(tag = "Api").create(VersionService::class.java) }
    }
}
