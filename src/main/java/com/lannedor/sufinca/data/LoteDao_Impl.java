/*
 * Implements LoteDao on Room for the lotes table. Four statement adapters cover writes: insert,
 * insert-or-replace, delete and update. The insert, replace and update adapters fill their
 * parameters through __bindLoteEntity, while delete binds only the id. Suspend writes and one-shot
 * reads run through CoroutinesRoom.execute; the observing methods return Flows that re-run their
 * query whenever the InvalidationTracker reports a write to lotes. Every read turns rows into
 * LoteEntity through the single cursor converter, and every query statement is released once it is
 * no longer used.
 */
package com.lannedor.sufinca.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room data access for the lotes table, in the form of AplicacionDao_Impl. Every write runs inside
 * its own transaction; every SELECT * maps the fifteen columns into LoteEntity in the order of its
 * constructor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LoteDao_Impl implements LoteDao {
  // The single database that all adapters and queries go through. The transactions and change
  // notifications belong to it.
  private final RoomDatabase __db;

  // Each adapter prepares its SQL once and reuses the compiled statement on every call, binding
  // new values each time.
  private final EntityInsertionAdapter<LoteEntity> __insertionAdapterOfLoteEntity;

  private final EntityInsertionAdapter<LoteEntity> __replacementAdapterOfLoteEntity;

  private final EntityDeletionOrUpdateAdapter<LoteEntity> __deletionAdapterOfLoteEntity;

  private final EntityDeletionOrUpdateAdapter<LoteEntity> __updateAdapterOfLoteEntity;

  // Each adapter pairs the SQL from createQuery with a bind method that fills its parameters.
  public LoteDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLoteEntity = new EntityInsertionAdapter<LoteEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0): an id of 0 lets the table assign the key; OR ABORT throws on a clash.
        return "INSERT OR ABORT INTO `lotes` (`id`,`nombre`,`cultivo`,`hectareas`,`latitud`,`longitud`,`notas`,`tipoSuelo`,`riego`,`pendiente`,`historial`,`fechaCreacion`,`ownerUid`,`idRemoto`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LoteEntity entity) {
        __bindLoteEntity(statement, entity);
      }
    };
    this.__replacementAdapterOfLoteEntity = new EntityInsertionAdapter<LoteEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE deletes a row with the same id first, which cascades to its aplicaciones.
        return "INSERT OR REPLACE INTO `lotes` (`id`,`nombre`,`cultivo`,`hectareas`,`latitud`,`longitud`,`notas`,`tipoSuelo`,`riego`,`pendiente`,`historial`,`fechaCreacion`,`ownerUid`,`idRemoto`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LoteEntity entity) {
        __bindLoteEntity(statement, entity);
      }
    };
    this.__deletionAdapterOfLoteEntity = new EntityDeletionOrUpdateAdapter<LoteEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `lotes` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LoteEntity entity) {
        // Only the id is bound; the other fields of the entity play no part in choosing the row.
        // If no row has that id, nothing is deleted and no error is raised.
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfLoteEntity = new EntityDeletionOrUpdateAdapter<LoteEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Both the SET id and the WHERE id receive entity.getId(), so the id is rewritten to
        // itself. An entity whose id has no row updates nothing and raises no error.
        return "UPDATE OR ABORT `lotes` SET `id` = ?,`nombre` = ?,`cultivo` = ?,`hectareas` = ?,`latitud` = ?,`longitud` = ?,`notas` = ?,`tipoSuelo` = ?,`riego` = ?,`pendiente` = ?,`historial` = ?,`fechaCreacion` = ?,`ownerUid` = ?,`idRemoto` = ?,`updatedAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LoteEntity entity) {
        __bindLoteEntity(statement, entity);
        // Position 16 is the WHERE id.
        statement.bindLong(16, entity.getId());
      }
    };
  }

  // Bind positions 1 to 15 follow the column list of the insert and update SQL above.
  private static void __bindLoteEntity(@NonNull final SupportSQLiteStatement statement,
      @NonNull final LoteEntity entity) {
    // The id is bound as is. The nullif in the insert SQL is what turns 0 into a new key; the
    // update and delete statements use it unchanged.
    statement.bindLong(1, entity.getId());
    // String fields bind NULL when they are null. For nombre, cultivo, notas and historial, which
    // are NOT NULL columns, that makes the statement abort with a constraint error.
    if (entity.getNombre() == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, entity.getNombre());
    }
    if (entity.getCultivo() == null) {
      statement.bindNull(3);
    } else {
      statement.bindString(3, entity.getCultivo());
    }
    // hectareas, fechaCreacion and updatedAt are primitives and are bound directly, with no null
    // branch.
    statement.bindDouble(4, entity.getHectareas());
    if (entity.getLatitud() == null) {
      statement.bindNull(5);
    } else {
      statement.bindDouble(5, entity.getLatitud());
    }
    if (entity.getLongitud() == null) {
      statement.bindNull(6);
    } else {
      statement.bindDouble(6, entity.getLongitud());
    }
    if (entity.getNotas() == null) {
      statement.bindNull(7);
    } else {
      statement.bindString(7, entity.getNotas());
    }
    if (entity.getTipoSuelo() == null) {
      statement.bindNull(8);
    } else {
      statement.bindString(8, entity.getTipoSuelo());
    }
    if (entity.getRiego() == null) {
      statement.bindNull(9);
    } else {
      statement.bindString(9, entity.getRiego());
    }
    if (entity.getPendiente() == null) {
      statement.bindNull(10);
    } else {
      statement.bindString(10, entity.getPendiente());
    }
    if (entity.getHistorial() == null) {
      statement.bindNull(11);
    } else {
      statement.bindString(11, entity.getHistorial());
    }
    statement.bindLong(12, entity.getFechaCreacion());
    if (entity.getOwnerUid() == null) {
      statement.bindNull(13);
    } else {
      statement.bindString(13, entity.getOwnerUid());
    }
    if (entity.getIdRemoto() == null) {
      statement.bindNull(14);
    } else {
      statement.bindString(14, entity.getIdRemoto());
    }
    statement.bindLong(15, entity.getUpdatedAt());
  }

  @Override
  public Object insertar(final LoteEntity lote, final Continuation<? super Long> $completion) {
    // Passing true makes CoroutinesRoom run the callable on Room's transaction executor while the
    // caller suspends. The explicit transaction makes the insert all-or-nothing.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Example: an entity with id 0 is inserted with id NULL, so SQLite picks the next key,
          // say 7, and 7 is returned. An entity with id 5 when row 5 already exists fails with OR
          // ABORT and throws through the suspend call.
          final Long _result = __insertionAdapterOfLoteEntity.insertAndReturnId(lote);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls
          // back.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertarOReemplazar(final LoteEntity lote,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the id of the written row. With id 3 the result is 3 whether or not a row 3
          // existed before, while id 0 gets a new key as with insertar.
          final Long _result = __replacementAdapterOfLoteEntity.insertAndReturnId(lote);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object eliminar(final LoteEntity lote, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The changed-row count from handle is ignored, so deleting a lote that is not there
          // returns normally.
          __deletionAdapterOfLoteEntity.handle(lote);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object actualizar(final LoteEntity lote, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // As with delete, an update that matches no row is not reported to the caller.
          __updateAdapterOfLoteEntity.handle(lote);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<LoteEntity>> observarTodos() {
    // Newest first by fechaCreacion. There are no parameters, so the statement is acquired with 0
    // arguments.
    final String _sql = "SELECT * FROM lotes ORDER BY fechaCreacion DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __observarLista(_statement);
  }

  @Override
  public Flow<List<LoteEntity>> observarPorDueno(final String uid) {
    // A null uid binds NULL, and ownerUid = NULL is never true in SQL, so the Flow then emits
    // empty lists. Lotes without an owner are read by obtenerHuerfanos instead.
    final String _sql = "SELECT * FROM lotes WHERE ownerUid = ? ORDER BY fechaCreacion DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    return __observarLista(_statement);
  }

  @Override
  public Flow<LoteEntity> observarPorId(final long id) {
    // id is the primary key, so at most one row matches and LIMIT 1 only stops the scan early.
    final String _sql = "SELECT * FROM lotes WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return __observarUno(_statement);
  }

  @Override
  public Flow<LoteEntity> observarPorIdYDueno(final long id, final String uid) {
    // A lote with no owner is visible to every uid. For example, lote 4 with ownerUid NULL is
    // emitted for uid "a", while lote 4 owned by "b" gives null for "a". With a null uid only
    // ownerless lotes match.
    final String _sql = "SELECT * FROM lotes WHERE id = ? AND (ownerUid = ? OR ownerUid IS NULL) LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    return __observarUno(_statement);
  }

  @Override
  public Object obtenerPorId(final long id, final Continuation<? super LoteEntity> $completion) {
    final String _sql = "SELECT * FROM lotes WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The signal lets cancelling the calling coroutine interrupt a query that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is needed for a single SELECT, so it runs on Room's query
    // executor.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<LoteEntity>() {
      @Override
      @Nullable
      public LoteEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An empty cursor makes moveToFirst return false, and the method then returns null
          // rather than throwing.
          return _cursor.moveToFirst() ? __entityCursorConverter_comLannedorSufincaDataLoteEntity(_cursor) : null;
        } finally {
          _cursor.close();
          // A one-shot read releases its statement right after the single use. The Flow versions
          // below keep theirs, because they re-run it on each change.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object obtenerPorDueno(final String uid,
      final Continuation<? super List<LoteEntity>> $completion) {
    // There is no ORDER BY, so callers must not rely on the order of the list.
    final String _sql = "SELECT * FROM lotes WHERE ownerUid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    return __obtenerLista(_statement, $completion);
  }

  @Override
  public Object obtenerHuerfanos(final Continuation<? super List<LoteEntity>> $completion) {
    // Picks out lotes that have not yet been tied to an account, whatever their id or age.
    final String _sql = "SELECT * FROM lotes WHERE ownerUid IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __obtenerLista(_statement, $completion);
  }

  // One-shot list read; the statement goes back to the pool once the cursor is closed.
  private Object __obtenerLista(final RoomSQLiteQuery _statement,
      final Continuation<? super List<LoteEntity>> $completion) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Cursor and statement are both closed in finally, so a mapping error still frees them.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LoteEntity>>() {
      @Override
      @NonNull
      public List<LoteEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is sized to the row count up front; an empty result gives an empty list,
          // never null.
          final List<LoteEntity> _result = new ArrayList<LoteEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_comLannedorSufincaDataLoteEntity(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Re-runs the bound statement after every write to lotes; released when the callable is
  // collected, as in AplicacionDao_Impl.
  private Flow<List<LoteEntity>> __observarLista(final RoomSQLiteQuery _statement) {
    // Only "lotes" is watched. A write that touches only aplicaciones does not re-run this query.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"lotes"}, new Callable<List<LoteEntity>>() {
      @Override
      @NonNull
      public List<LoteEntity> call() throws Exception {
        // Only the cursor is closed after each run. The statement has to survive for the next
        // re-query.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<LoteEntity> _result = new ArrayList<LoteEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_comLannedorSufincaDataLoteEntity(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits null while no row matches.
  private Flow<LoteEntity> __observarUno(final RoomSQLiteQuery _statement) {
    // The same re-query rule as __observarLista, watching "lotes" only.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"lotes"}, new Callable<LoteEntity>() {
      @Override
      @Nullable
      public LoteEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return _cursor.moveToFirst() ? __entityCursorConverter_comLannedorSufincaDataLoteEntity(_cursor) : null;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Maps the current row of a SELECT * on lotes. Nullable columns need isNull, since getLong and
  // getDouble turn NULL into 0.
  @NonNull
  private LoteEntity __entityCursorConverter_comLannedorSufincaDataLoteEntity(
      @NonNull final Cursor cursor) {
    // CursorUtil throws if a column is missing from the cursor. Every query here is SELECT *, so
    // all 15 columns are always present.
    final long _tmpId = cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "id"));
    final int _cursorIndexOfNombre = CursorUtil.getColumnIndexOrThrow(cursor, "nombre");
    final String _tmpNombre = cursor.isNull(_cursorIndexOfNombre) ? null : cursor.getString(_cursorIndexOfNombre);
    final int _cursorIndexOfCultivo = CursorUtil.getColumnIndexOrThrow(cursor, "cultivo");
    final String _tmpCultivo = cursor.isNull(_cursorIndexOfCultivo) ? null : cursor.getString(_cursorIndexOfCultivo);
    // hectareas, id, fechaCreacion and updatedAt are NOT NULL columns, so they are read without an
    // isNull check.
    final double _tmpHectareas = cursor.getDouble(CursorUtil.getColumnIndexOrThrow(cursor, "hectareas"));
    final int _cursorIndexOfLatitud = CursorUtil.getColumnIndexOrThrow(cursor, "latitud");
    final Double _tmpLatitud = cursor.isNull(_cursorIndexOfLatitud) ? null : cursor.getDouble(_cursorIndexOfLatitud);
    final int _cursorIndexOfLongitud = CursorUtil.getColumnIndexOrThrow(cursor, "longitud");
    final Double _tmpLongitud = cursor.isNull(_cursorIndexOfLongitud) ? null : cursor.getDouble(_cursorIndexOfLongitud);
    final int _cursorIndexOfNotas = CursorUtil.getColumnIndexOrThrow(cursor, "notas");
    final String _tmpNotas = cursor.isNull(_cursorIndexOfNotas) ? null : cursor.getString(_cursorIndexOfNotas);
    final int _cursorIndexOfTipoSuelo = CursorUtil.getColumnIndexOrThrow(cursor, "tipoSuelo");
    final String _tmpTipoSuelo = cursor.isNull(_cursorIndexOfTipoSuelo) ? null : cursor.getString(_cursorIndexOfTipoSuelo);
    final int _cursorIndexOfRiego = CursorUtil.getColumnIndexOrThrow(cursor, "riego");
    final String _tmpRiego = cursor.isNull(_cursorIndexOfRiego) ? null : cursor.getString(_cursorIndexOfRiego);
    final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(cursor, "pendiente");
    final String _tmpPendiente = cursor.isNull(_cursorIndexOfPendiente) ? null : cursor.getString(_cursorIndexOfPendiente);
    final int _cursorIndexOfHistorial = CursorUtil.getColumnIndexOrThrow(cursor, "historial");
    final String _tmpHistorial = cursor.isNull(_cursorIndexOfHistorial) ? null : cursor.getString(_cursorIndexOfHistorial);
    final long _tmpFechaCreacion = cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "fechaCreacion"));
    final int _cursorIndexOfOwnerUid = CursorUtil.getColumnIndexOrThrow(cursor, "ownerUid");
    final String _tmpOwnerUid = cursor.isNull(_cursorIndexOfOwnerUid) ? null : cursor.getString(_cursorIndexOfOwnerUid);
    final int _cursorIndexOfIdRemoto = CursorUtil.getColumnIndexOrThrow(cursor, "idRemoto");
    final String _tmpIdRemoto = cursor.isNull(_cursorIndexOfIdRemoto) ? null : cursor.getString(_cursorIndexOfIdRemoto);
    final long _tmpUpdatedAt = cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "updatedAt"));
    // The argument order must follow the LoteEntity constructor; two swapped String columns would
    // still compile.
    return new LoteEntity(_tmpId,_tmpNombre,_tmpCultivo,_tmpHectareas,_tmpLatitud,_tmpLongitud,_tmpNotas,_tmpTipoSuelo,_tmpRiego,_tmpPendiente,_tmpHistorial,_tmpFechaCreacion,_tmpOwnerUid,_tmpIdRemoto,_tmpUpdatedAt);
  }

  // No type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
