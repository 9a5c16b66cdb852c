/*
 * Defines the app's single SQLite database, holding lots and applications. obtener builds it once
 * per process and hands out that instance. A database file from versions 1 to 3 is upgraded step
 * by step through the migrations below.
 */
package com.lannedor.sufinca.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version needs a matching migration. Otherwise the destructive fallback drops the stored
 * data.
 */
@Database(entities = [LoteEntity::class, AplicacionEntity::class], version = 4, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun loteDao(): LoteDao
    abstract fun aplicacionDao(): AplicacionDao

    companion object {
        /**
         * Volatile makes an instance written by one thread visible to readers that skip the lock.
         */
        @Volatile
        private var instancia: AppDatabase? = null

        private const val NOMBRE_BD = "sufinca_db"

        /**
         * The first check avoids locking once the database exists. The second check, inside
         * synchronized, stops two threads from each building a database.
         */
        fun obtener(context: Context): AppDatabase = instancia ?: synchronized(this) {
            // Room chains migrations: a version-2 file runs 2→3 and then 3→4. When no path exists,
            // fallbackToDestructiveMigration recreates the tables empty. applicationContext keeps
            // the singleton from holding a shorter-lived context.
            instancia ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                NOMBRE_BD
            )
                .addMigrations(MIGRACION_1_2, MIGRACION_2_3, MIGRACION_3_4)
                .fallbackToDestructiveMigration()
                .build()
                .also {
                    // The instance is published inside the lock, before any other thread can
                    // enter.
                    instancia = it
                }
        }

        /**
         * SQLite requires a DEFAULT when adding a NOT NULL column.
         */
        private val MIGRACION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE lotes ADD COLUMN ownerUid TEXT")
                db.execSQL("ALTER TABLE lotes ADD COLUMN idRemoto TEXT")
                db.execSQL("ALTER TABLE lotes ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                // Existing rows copy fechaCreacion into updatedAt instead of keeping the default
                // 0.
                db.execSQL("UPDATE lotes SET updatedAt = fechaCreacion")
            }
        }

        private val MIGRACION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE lotes ADD COLUMN tipoSuelo TEXT")
                db.execSQL("ALTER TABLE lotes ADD COLUMN riego TEXT")
                db.execSQL("ALTER TABLE lotes ADD COLUMN pendiente TEXT")
                // The empty default fills historial for rows that already exist.
                db.execSQL("ALTER TABLE lotes ADD COLUMN historial TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRACION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Columns, nullability and the foreign key must match AplicacionEntity exactly, or
                // Room's schema check fails when the database opens.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS aplicaciones (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        loteIdLocal INTEGER NOT NULL,
                        loteIdRemoto TEXT,
                        fecha INTEGER NOT NULL,
                        productoId TEXT NOT NULL,
                        productoNombre TEXT NOT NULL,
                        dosisAplicada REAL NOT NULL,
                        unidadDosis TEXT NOT NULL,
                        areaAplicadaHa REAL,
                        costoTotal REAL,
                        notas TEXT NOT NULL,
                        ownerUid TEXT,
                        idRemoto TEXT,
                        updatedAt INTEGER NOT NULL,
                        fechaCreacion INTEGER NOT NULL,
                        FOREIGN KEY(loteIdLocal) REFERENCES lotes(id) ON DELETE CASCADE
                    )""")
                // The name follows Room's index_table_column pattern, which the entity's Index
                // expects.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_aplicaciones_loteIdLocal ON aplicaciones(loteIdLocal)")
            }
        }
    }
}
