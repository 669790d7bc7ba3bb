/*
 * Builds and holds the shared singletons: a Gson instance and parser, a database opened on demand
 * with two schema migrations, an HTTP client, and a Retrofit instance built on that client.
 * Properties of the object are initialized in declaration order the first time AppModule is
 * touched. So gson, the client and retrofit exist from then on, while the database is built only
 * when the value of the Lazy returned by getDatabase is first read.
 */
package app.di

import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.zoho.livechat.android.modules.common.data.local.MobilistenDatabase
import com.zoho.livechat.android.provider.MobilistenInitProvider
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit
import network.UrlProvider

object AppModule {
    
    /**
     * IDENTITY uses field names exactly as declared for JSON keys, and disabling HTML escaping
     * writes characters such as < and & literally instead of as unicode escapes.
     */
    private val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
        .setLenient()
        .disableHtmlEscaping()
        .create()
    
    @JvmStatic
    fun getGson(): Gson = gson
    
    private val jsonParser: JsonParser = JsonParser()
    
    fun getJsonParser(): JsonParser = jsonParser
    
    /**
     * Because retrofit below calls getConverterFactory while AppModule is initializing, this value is
     * computed as soon as the object is first touched.
     */
    private val converterFactoryLazy = lazy { GsonConverterFactory.create() }
    
    private fun getConverterFactory(): GsonConverterFactory = converterFactoryLazy.value
    
    // Room schema migrations
    private object DatabaseMigrations {
        // Migration from version 1 to 2 - deletes messages
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("DELETE FROM messages")
            }
        }
        
        // Migration from version 2 to 3 - creates new tables
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            // IF NOT EXISTS on every statement lets this run without failing against a database
            // that already has these tables or this index, and the unique index forbids two
            // articles with the same category_id and id.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Create article_categories table
                database.execSQL("CREATE TABLE IF NOT EXISTS `article_categories` (`id` TEXT NOT NULL, `name` TEXT, `articles_count` INTEGER NOT NULL, `articles_modified_time` INTEGER, `children_count` INTEGER NOT NULL, `department_id` TEXT, `enabled` INTEGER NOT NULL, `order` INTEGER NOT NULL, `parent_category_id` TEXT, PRIMARY KEY(`id`))")
                
                // Create articles table
                database.execSQL("CREATE TABLE IF NOT EXISTS `articles` (`id` TEXT NOT NULL, `category_id` TEXT, `category_name` TEXT, `title` TEXT, `titles` TEXT, `type` TEXT, `enabled` INTEGER, `channels` TEXT, `creator` TEXT, `modifier` TEXT, `department_id` TEXT, `language` TEXT, `created_time` INTEGER, `modified_time` INTEGER, `public_url` TEXT, `published_title` TEXT, `stats` TEXT, `content` TEXT, `rated_type` TEXT, `last_viewed_time` INTEGER, `recently_viewed_time_from_search` INTEGER, PRIMARY KEY(`id`))")
                
                // Create index for articles table
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_articles_category_id_id` ON `articles` (`category_id`, `id`)")
                
                // Clear messages on migration
                database.execSQL("DELETE FROM `messages`")
            }
        }
        
        fun getMigration1To2() = MIGRATION_1_2
        fun getMigration2To3() = MIGRATION_2_3
    }
    
    private val databaseLazy: Lazy<MobilistenDatabase> = lazy {
        // The !! throws when getApplication returns null, so the Lazy may be read only once the
        // application is available; Kotlin's lazy builds the database once and reuses it on later
        // reads.
        val context = MobilistenInitProvider.application()!!
        Room.databaseBuilder(
            context,
            MobilistenDatabase::class.java,
            "mobilisten_zoho_salesiq.db"
        )
            .addMigrations(DatabaseMigrations.getMigration1To2())
            .addMigrations(DatabaseMigrations.getMigration2To3())
            .build()
    }
    
    @JvmStatic
    fun getDatabase(): Lazy<MobilistenDatabase> = databaseLazy
    
    // HTTP logging interceptor at body level; it is not added to the client below
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BODY
    }
    
    // OkHttp client
    private val httpClient = OkHttpClient.Builder().apply {
        // Timeout configuration
        connectTimeout(30, TimeUnit.SECONDS)
        readTimeout(60, TimeUnit.SECONDS)
        writeTimeout(60, TimeUnit.SECONDS)
        
        // Add interceptors
        addInterceptor(mg.HeadersInterceptor())
        addInterceptor(mg.FailureLoggingInterceptor())
        
    }.build()
    
    // Retrofit Instance
    private val retrofit = Retrofit.Builder()
        .baseUrl(UrlProvider.getBaseUrl())
        .addConverterFactory(getConverterFactory())
        .client(httpClient)
        .build()
    
    @JvmStatic
    fun getRetrofit(): Retrofit = retrofit
}
