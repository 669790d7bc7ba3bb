/*
 * The library's Room database (version 3): messages, conversations, and the help articles tables
 * that MIGRATION_2_3 creates. AppModule.getDatabase opens it with both migrations.
 */
package com.zoho.livechat.android.modules.common.data.local

import androidx.room.ColumnInfo
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.RoomDatabase
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsDao
import com.zoho.livechat.android.modules.messages.data.local.MessagesDao
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity

/**
 * Room builds one table per listed entity and checks the stored schema against these classes when
 * the database opens, so a column change needs a version step and a matching migration in the code
 * that opens it; exportSchema = false means no schema file is written at build time.
 */
@Database(
    entities = [MessageEntity::class, SalesIQChat::class, ArticleCategoryEntity::class, ArticleEntity::class],
    version = 3,
    exportSchema = false
)
/**
 * Room generates the subclass, and callers get each DAO from the opened instance instead of
 * constructing one.
 */
abstract class MobilistenDatabase : RoomDatabase() {
    /**
     * Queries over the `messages` table that MessageEntity maps to.
     */
    abstract fun messagesDao(): MessagesDao

    /**
     * Queries over the `conversations` table; ConversationsLocalDataSource uses this DAO by
     * default.
     */
    abstract fun conversationsDao(): ConversationsDao
}

/**
 * One help article category, keyed by its string id; parentCategoryId points at another row of
 * this same table. The column `order` is an SQL keyword: Room quotes column names in the SQL it
 * generates, but any hand-written query that names it must quote it too.
 */
@Entity(tableName = "article_categories")
data class ArticleCategoryEntity(
    @PrimaryKey @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "name") val name: String?,
    @ColumnInfo(name = "articles_count") val articlesCount: Int,
    @ColumnInfo(name = "articles_modified_time") val articlesModifiedTime: Long?,
    @ColumnInfo(name = "children_count") val childrenCount: Int,
    @ColumnInfo(name = "department_id") val departmentId: String?,
    @ColumnInfo(name = "enabled") val enabled: Boolean,
    @ColumnInfo(name = "order") val order: Int,
    @ColumnInfo(name = "parent_category_id") val parentCategoryId: String?
)

/**
 * id alone is the primary key, so each article id has one row; the unique index on (category_id,
 * id) also serves lookups by category. titles, channels and stats are plain strings, so any
 * structured value is stored as text that the caller serializes.
 */
@Entity(tableName = "articles", indices = [Index(value = ["category_id", "id"], unique = true)])
data class ArticleEntity(
    @PrimaryKey @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "category_id") val categoryId: String?,
    @ColumnInfo(name = "category_name") val categoryName: String?,
    @ColumnInfo(name = "title") val title: String?,
    @ColumnInfo(name = "titles") val titles: String?,
    @ColumnInfo(name = "type") val type: String?,
    @ColumnInfo(name = "enabled") val enabled: Boolean?,
    @ColumnInfo(name = "channels") val channels: String?,
    @ColumnInfo(name = "creator") val creator: String?,
    @ColumnInfo(name = "modifier") val modifier: String?,
    @ColumnInfo(name = "department_id") val departmentId: String?,
    @ColumnInfo(name = "language") val language: String?,
    @ColumnInfo(name = "created_time") val createdTime: Long?,
    @ColumnInfo(name = "modified_time") val modifiedTime: Long?,
    @ColumnInfo(name = "public_url") val publicUrl: String?,
    @ColumnInfo(name = "published_title") val publishedTitle: String?,
    @ColumnInfo(name = "stats") val stats: String?,
    @ColumnInfo(name = "content") val content: String?,
    @ColumnInfo(name = "rated_type") val ratedType: String?,
    @ColumnInfo(name = "last_viewed_time") val lastViewedTime: Long?,
    @ColumnInfo(name = "recently_viewed_time_from_search") val recentlyViewedTimeFromSearch: Long?
)
