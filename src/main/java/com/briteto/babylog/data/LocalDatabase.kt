/*
 * Declares the version 4 Room database that holds local records, the baby row and the cloud cache
 * and offline tables, with one DAO for the local tables and one for the cloud ones. open() builds
 * it on the application context and registers three hand-written migrations that take older files
 * from version 1 up to 4, each creating the cloud tables its version added. Room links migrations
 * by their start and end versions, so the order they are declared in does not matter. Each
 * statement uses IF NOT EXISTS, so running a step where the table already exists leaves it
 * unchanged.
 */
package com.briteto.babylog.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.briteto.babylog.cloud.data.CloudCacheDao
import com.briteto.babylog.cloud.data.CloudEventEntity
import com.briteto.babylog.cloud.offline.CloudAccountEntity
import com.briteto.babylog.cloud.offline.CloudIsolationEntity
import com.briteto.babylog.cloud.offline.CloudOutboxEntity
import com.briteto.babylog.cloud.offline.CloudSessionEntity
import com.briteto.babylog.cloud.offline.CloudWindowEntity
import com.briteto.babylog.cloud.offline.ScopedCloudEventEntity

/**
 * Room validates the schema after migrating, so each entity here must match the table its
 * migration creates, and the version must rise whenever a table changes.
 */
@Database(
    entities = [
        RecordEntity::class,
        BabyEntity::class,
        CloudEventEntity::class,
        ScopedCloudEventEntity::class,
        CloudWindowEntity::class,
        CloudAccountEntity::class,
        CloudOutboxEntity::class,
        CloudIsolationEntity::class,
        CloudSessionEntity::class,
    ],
    version = 4,
)
abstract class LocalDatabase : RoomDatabase() {
    abstract fun dao(): LocalDao
    abstract fun cloudDao(): CloudCacheDao

    companion object {
        /**
         * From 1 to 2: adds cloud_events keyed by user, baby and event id, with an index on
         * (userId, babyId) for per-baby lookups.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS cloud_events (userId TEXT NOT NULL, babyId TEXT NOT NULL, id TEXT NOT NULL, version INTEGER NOT NULL, deleted INTEGER NOT NULL, rawJson TEXT NOT NULL, PRIMARY KEY(userId,babyId,id))",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_cloud_events_userId_babyId ON cloud_events(userId,babyId)",
                )
            }
        }
        /**
         * From 3 to 4: adds cloud_isolation, one row per environment, user and baby, and
         * cloud_sessions, one session id per environment and user.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS cloud_isolation (environment TEXT NOT NULL, userId TEXT NOT NULL, babyId TEXT NOT NULL, reason TEXT NOT NULL, rejectedOperationId TEXT, PRIMARY KEY(environment,userId,babyId))",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS cloud_sessions (environment TEXT NOT NULL, userId TEXT NOT NULL, sessionId TEXT NOT NULL, PRIMARY KEY(environment,userId))",
                )
            }
        }

        /**
         * From 2 to 3: adds the environment-scoped event cache, per-baby window state, per-user
         * account lists and the outbox, each keyed by environment first.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS cloud_scoped_events (environment TEXT NOT NULL, userId TEXT NOT NULL, babyId TEXT NOT NULL, id TEXT NOT NULL, rawJson TEXT NOT NULL, PRIMARY KEY(environment,userId,babyId,id))",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS cloud_windows (environment TEXT NOT NULL, userId TEXT NOT NULL, babyId TEXT NOT NULL, cursor TEXT, nextJson TEXT, upperJson TEXT, hasMore INTEGER NOT NULL, windowIndex INTEGER NOT NULL, role TEXT NOT NULL, offlineEligible INTEGER NOT NULL, epoch INTEGER, PRIMARY KEY(environment,userId,babyId))",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS cloud_accounts (environment TEXT NOT NULL, userId TEXT NOT NULL, babiesJson TEXT NOT NULL, PRIMARY KEY(environment,userId))",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS cloud_outbox (environment TEXT NOT NULL, userId TEXT NOT NULL, babyId TEXT NOT NULL, id TEXT NOT NULL, eventId TEXT NOT NULL, kind TEXT NOT NULL, expectedVersion INTEGER, epoch INTEGER NOT NULL, route TEXT NOT NULL, body TEXT NOT NULL, localJson TEXT NOT NULL, baseJson TEXT, state TEXT NOT NULL, attempted INTEGER NOT NULL, createdMillis INTEGER NOT NULL, remoteJson TEXT, retryAtMillis INTEGER, dependencyId TEXT, wireReady INTEGER NOT NULL, PRIMARY KEY(environment,userId,babyId,id))",
                )
            }
        }

        /**
         * With no path from an older version and no destructive fallback set, Room throws when the
         * database is first opened.
         */
        fun open(context: Context, name: String = "babylog-local.db"): LocalDatabase =
            Room.databaseBuilder(context.applicationContext, LocalDatabase::class.java, name)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4).build()
    }
}
