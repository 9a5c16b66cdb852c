/*
 * Opens the SQLite file behind AppDatabase through a RoomOpenHelper. On a fresh install the helper
 * creates the lotes and aplicaciones tables. On every open it turns on foreign keys and starts
 * change tracking, and after creation or migration it checks the tables against the expected
 * columns, foreign keys and indices. The InvalidationTracker watches both tables, so Flow queries
 * in the DAOs re-run after writes. The DAO accessors build each DAO lazily and once, under the
 * database's lock, and clearAllTables empties both tables in one transaction and then compacts the
 * file.
 */
package com.lannedor.sufinca.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of AppDatabase, version 4: the lotes and aplicaciones tables. The schema
 * written here and the one checked in onValidateSchema must both match what MIGRACION_1_2 to
 * MIGRACION_3_4 leave behind, or an upgraded database is rejected.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so that the unlocked read in loteDao() sees either null or a fully built
  // LoteDao_Impl, never a half-built one.
  private volatile LoteDao _loteDao;

  // Volatile for the same double-checked locking, this time in aplicacionDao().
  private volatile AplicacionDao _aplicacionDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 4 is the schema version: RoomOpenHelper compares it with the version stored in the file
    // to decide between creating, migrating or just opening. The first hash passed at the end of
    // this call is the same string that createAllTables writes into room_master_table. Room reads
    // that row when it opens the file and refuses a file whose hash differs.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // AUTOINCREMENT makes SQLite never reuse the id of a deleted lote. Seven columns here may
        // be NULL: latitud, longitud, tipoSuelo, riego, pendiente, ownerUid and idRemoto. Every
        // other column is NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `lotes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `nombre` TEXT NOT NULL, `cultivo` TEXT NOT NULL, `hectareas` REAL NOT NULL, `latitud` REAL, `longitud` REAL, `notas` TEXT NOT NULL, `tipoSuelo` TEXT, `riego` TEXT, `pendiente` TEXT, `historial` TEXT NOT NULL, `fechaCreacion` INTEGER NOT NULL, `ownerUid` TEXT, `idRemoto` TEXT, `updatedAt` INTEGER NOT NULL)");
        // loteIdLocal is NOT NULL and references lotes(id), so each application must point at an
        // existing local lote. ON DELETE CASCADE removes a lote's applications when that lote row
        // is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `aplicaciones` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `loteIdLocal` INTEGER NOT NULL, `loteIdRemoto` TEXT, `fecha` INTEGER NOT NULL, `productoId` TEXT NOT NULL, `productoNombre` TEXT NOT NULL, `dosisAplicada` REAL NOT NULL, `unidadDosis` TEXT NOT NULL, `areaAplicadaHa` REAL, `costoTotal` REAL, `notas` TEXT NOT NULL, `ownerUid` TEXT, `idRemoto` TEXT, `updatedAt` INTEGER NOT NULL, `fechaCreacion` INTEGER NOT NULL, FOREIGN KEY(`loteIdLocal`) REFERENCES `lotes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The index on loteIdLocal serves both the cascade and per-lote lookups. It must match the
        // TableInfo.Index that onValidateSchema expects, name and column included.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_aplicaciones_loteIdLocal` ON `aplicaciones` (`loteIdLocal`)");
        // room_master_table has a single row, written with INSERT OR REPLACE so that re-running
        // this never duplicates it.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd7258179f4f42c9b8dcd0867a41427bd')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Room calls this only when it falls back to a destructive migration. The tables are
        // dropped here, and the callbacks are then told about the destruction.
        db.execSQL("DROP TABLE IF EXISTS `lotes`");
        db.execSQL("DROP TABLE IF EXISTS `aplicaciones`");
        // mCallbacks is read into a local once, so the null check and the loop work on the same
        // list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs only when the file was just created, after createAllTables, so callbacks can seed
        // the empty tables.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set before the tracker is initialised and before callbacks run, because
        // both work through the database just opened.
        mDatabase = db;
        // The cascade from lotes to aplicaciones only works with foreign keys switched on.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the bookkeeping the InvalidationTracker uses to notice writes to lotes and
        // aplicaciones. Without it the DAOs' Flows would not re-query after changes.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes sync triggers of full-text tables before a migration. With only the two plain
        // tables created here, it finds none to remove.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing needs rebuilding after a migration.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Compares the tables as found against the entities. Defaults are not compared, since no
      // entity declares one; column order does not matter either.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The map holds 15 columns, one per column in the CREATE TABLE for lotes. In each Column,
        // the boolean is NOT NULL and the int is the position in the primary key, which is 1 for
        // id and 0 elsewhere. For example, latitud is "REAL", false, 0, which matches `latitud`
        // REAL with no NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsLotes = new HashMap<String, TableInfo.Column>(15);
        _columnsLotes.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotes.put("nombre", new TableInfo.Column("nombre", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotes.put("cultivo", new TableInfo.Column("cultivo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotes.put("hectareas", new TableInfo.Column("hectareas", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotes.put("latitud", new TableInfo.Column("latitud", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotes.put("longitud", new TableInfo.Column("longitud", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotes.put("notas", new TableInfo.Column("notas", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotes.put("tipoSuelo", new TableInfo.Column("tipoSuelo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotes.put("riego", new TableInfo.Column("riego", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotes.put("pendiente", new TableInfo.Column("pendiente", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotes.put("historial", new TableInfo.Column("historial", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotes.put("fechaCreacion", new TableInfo.Column("fechaCreacion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotes.put("ownerUid", new TableInfo.Column("ownerUid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotes.put("idRemoto", new TableInfo.Column("idRemoto", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotes.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // lotes has no foreign keys and no indices. The empty sets must match exactly, since an
        // extra index found in the file would also fail the check.
        final HashSet<TableInfo.ForeignKey> _foreignKeysLotes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLotes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLotes = new TableInfo("lotes", _columnsLotes, _foreignKeysLotes, _indicesLotes);
        // Reads the columns, foreign keys and indices that the file really has for lotes, for
        // comparison with the expected TableInfo.
        final TableInfo _existingLotes = TableInfo.read(db, "lotes");
        // On a mismatch Room turns this false result into an exception carrying the Expected and
        // Found text, so the database does not open.
        if (!_infoLotes.equals(_existingLotes)) {
          return new RoomOpenHelper.ValidationResult(false, "lotes(com.lannedor.sufinca.data.LoteEntity).\n"
                  + " Expected:\n" + _infoLotes + "\n"
                  + " Found:\n" + _existingLotes);
        }
        // Again 15 columns, matching the CREATE TABLE for aplicaciones. Only id is part of the
        // primary key.
        final HashMap<String, TableInfo.Column> _columnsAplicaciones = new HashMap<String, TableInfo.Column>(15);
        _columnsAplicaciones.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAplicaciones.put("loteIdLocal", new TableInfo.Column("loteIdLocal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAplicaciones.put("loteIdRemoto", new TableInfo.Column("loteIdRemoto", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAplicaciones.put("fecha", new TableInfo.Column("fecha", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAplicaciones.put("productoId", new TableInfo.Column("productoId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAplicaciones.put("productoNombre", new TableInfo.Column("productoNombre", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAplicaciones.put("dosisAplicada", new TableInfo.Column("dosisAplicada", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAplicaciones.put("unidadDosis", new TableInfo.Column("unidadDosis", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAplicaciones.put("areaAplicadaHa", new TableInfo.Column("areaAplicadaHa", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAplicaciones.put("costoTotal", new TableInfo.Column("costoTotal", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAplicaciones.put("notas", new TableInfo.Column("notas", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAplicaciones.put("ownerUid", new TableInfo.Column("ownerUid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAplicaciones.put("idRemoto", new TableInfo.Column("idRemoto", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAplicaciones.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAplicaciones.put("fechaCreacion", new TableInfo.Column("fechaCreacion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAplicaciones = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the ON DELETE action, the ON UPDATE action, the
        // local columns and the referenced columns. They mirror the FOREIGN KEY clause in
        // createAllTables.
        _foreignKeysAplicaciones.add(new TableInfo.ForeignKey("lotes", "CASCADE", "NO ACTION", Arrays.asList("loteIdLocal"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesAplicaciones = new HashSet<TableInfo.Index>(1);
        // A non-unique index on loteIdLocal in ascending order, matching the CREATE INDEX above.
        _indicesAplicaciones.add(new TableInfo.Index("index_aplicaciones_loteIdLocal", false, Arrays.asList("loteIdLocal"), Arrays.asList("ASC")));
        final TableInfo _infoAplicaciones = new TableInfo("aplicaciones", _columnsAplicaciones, _foreignKeysAplicaciones, _indicesAplicaciones);
        final TableInfo _existingAplicaciones = TableInfo.read(db, "aplicaciones");
        if (!_infoAplicaciones.equals(_existingAplicaciones)) {
          return new RoomOpenHelper.ValidationResult(false, "aplicaciones(com.lannedor.sufinca.data.AplicacionEntity).\n"
                  + " Expected:\n" + _infoAplicaciones + "\n"
                  + " Found:\n" + _existingAplicaciones);
        }
        // Reached only when both tables match; a null message means success.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d7258179f4f42c9b8dcd0867a41427bd", "91ff187e948ed4ebef383ec8e94a6834");
    // The file name comes from the DatabaseConfiguration, and the factory in that configuration
    // builds the actual helper around the callback above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Writes to these two tables wake the Flow queries of both DAOs.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no full-text shadow tables and no views, so only the two named tables are tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "lotes","aplicaciones");
  }

  // Foreign keys are deferred so the tables can be emptied in any order within the transaction.
  @Override
  public void clearAllTables() {
    // Room throws here when called on the main thread, unless the database was built to allow
    // main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // API 21 and later can defer foreign-key checks. Older versions turn foreign keys off entirely
    // for the duration of the clear.
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // defer_foreign_keys postpones the checks until commit and resets by itself when the
        // transaction ends, so nothing turns it back off here.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Deleting lotes first is allowed because the checks are deferred. By commit aplicaciones is
      // empty too, so no reference is left dangling.
      _db.execSQL("DELETE FROM `lotes`");
      _db.execSQL("DELETE FROM `aplicaciones`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction rolls back if setTransactionSuccessful was not reached, for example when a
      // DELETE throws. The clean-up below still runs in that case.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // Checkpointing the write-ahead log first lets VACUUM then shrink the main file. VACUUM
      // cannot run inside a transaction, hence the inTransaction check.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO class is paired with the list of type converters its implementation needs.
    // LoteDao_Impl returns an empty list.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LoteDao.class, LoteDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AplicacionDao.class, AplicacionDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // An empty set: there are no auto-migration specs to provide.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // No auto migrations: versions 1 to 4 are covered by the hand-written ones in AppDatabase.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking: the first null test avoids the lock once the DAO exists. The second
  // test, inside the lock, keeps two threads that both saw null from each building an instance.
  @Override
  public LoteDao loteDao() {
    if (_loteDao != null) {
      return _loteDao;
    } else {
      synchronized(this) {
        if(_loteDao == null) {
          _loteDao = new LoteDao_Impl(this);
        }
        return _loteDao;
      }
    }
  }

  // Same lazy, locked creation as loteDao(), for AplicacionDao_Impl.
  @Override
  public AplicacionDao aplicacionDao() {
    if (_aplicacionDao != null) {
      return _aplicacionDao;
    } else {
      synchronized(this) {
        if(_aplicacionDao == null) {
          _aplicacionDao = new AplicacionDao_Impl(this);
        }
        return _aplicacionDao;
      }
    }
  }
}
