/*
 * Stores and reads AplicacionEntity rows in the SQLite table `aplicaciones` through Room, mapping
 * the entity's fifteen fields to statement parameters and back from cursor columns in one fixed
 * column order. The constructor builds four reusable write adapters: an insert that aborts on
 * conflict, an insert that replaces, a delete by id and an update by id. The suspend write methods
 * run these adapters inside a transaction through CoroutinesRoom.execute. Each read binds its
 * arguments into a pooled RoomSQLiteQuery. It then either runs once as a suspend call and releases
 * the query, or becomes a Flow that re-runs the same query whenever `aplicaciones` changes. Every
 * method goes through the single RoomDatabase given to the constructor.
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
 * Suppresses unchecked and deprecation warnings for the whole class, so new warnings from edits
 * here will also stay silent.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AplicacionDao_Impl implements AplicacionDao {
  // Database that every adapter, transaction, query and Flow invalidation check in this class is
  // tied to; set once and never replaced.
  private final RoomDatabase __db;

  // Plain insert used by insertar; its SQL aborts on a constraint conflict instead of overwriting
  // the existing row.
  private final EntityInsertionAdapter<AplicacionEntity> __insertionAdapterOfAplicacionEntity;

  // Insert used by insertarOReemplazar; its SQL replaces any row that conflicts with the new one.
  private final EntityInsertionAdapter<AplicacionEntity> __replacementAdapterOfAplicacionEntity;

  // Delete adapter used by eliminar; it matches rows by id alone.
  private final EntityDeletionOrUpdateAdapter<AplicacionEntity> __deletionAdapterOfAplicacionEntity;

  // Update adapter used by actualizar; it rewrites every column of the row whose id matches the
  // entity's id.
  private final EntityDeletionOrUpdateAdapter<AplicacionEntity> __updateAdapterOfAplicacionEntity;

  // Builds all four adapters up front so each write method only supplies an entity. Each adapter
  // pairs an SQL string with a bind method, and the bind method fills the ? placeholders in the
  // same column order as the SQL.
  public AplicacionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAplicacionEntity = new EntityInsertionAdapter<AplicacionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns a bound id of 0 into NULL, so a new entity with id 0 is inserted with
        // no explicit id and SQLite chooses one. A nonzero id such as 42 is inserted as given, and
        // the statement aborts if a row with that key already exists.
        return "INSERT OR ABORT INTO `aplicaciones` (`id`,`loteIdLocal`,`loteIdRemoto`,`fecha`,`productoId`,`productoNombre`,`dosisAplicada`,`unidadDosis`,`areaAplicadaHa`,`costoTotal`,`notas`,`ownerUid`,`idRemoto`,`updatedAt`,`fechaCreacion`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AplicacionEntity entity) {
        // Placeholder positions 1 to 15 must follow the column list in createQuery exactly;
        // reordering either one alone writes values into the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getLoteIdLocal());
        // Nullable text fields go through this null check so that a null field is stored as SQL
        // NULL with bindNull, not passed to bindString.
        if (entity.getLoteIdRemoto() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getLoteIdRemoto());
        }
        // fecha is a primitive long, so it is always bound as a number and never as NULL.
        statement.bindLong(4, entity.getFecha());
        if (entity.getProductoId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getProductoId());
        }
        if (entity.getProductoNombre() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getProductoNombre());
        }
        // dosisAplicada is a primitive double, so this column never receives NULL from this
        // adapter.
        statement.bindDouble(7, entity.getDosisAplicada());
        if (entity.getUnidadDosis() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getUnidadDosis());
        }
        // areaAplicadaHa is a boxed Double; a null value becomes SQL NULL, and any other value is
        // unboxed and bound as a double. costoTotal below works the same way.
        if (entity.getAreaAplicadaHa() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getAreaAplicadaHa());
        }
        if (entity.getCostoTotal() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getCostoTotal());
        }
        if (entity.getNotas() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getNotas());
        }
        // ownerUid may be stored as NULL here. The owner queries below match with `ownerUid = ?`,
        // and that comparison is never true for a NULL column, so such rows never appear in those
        // results.
        if (entity.getOwnerUid() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getOwnerUid());
        }
        // A null idRemoto is stored as NULL. That is the condition obtenerSinSincronizar selects
        // on.
        if (entity.getIdRemoto() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getIdRemoto());
        }
        // updatedAt and fechaCreacion are primitive longs bound as given; this adapter does not
        // fill them in itself.
        statement.bindLong(14, entity.getUpdatedAt());
        statement.bindLong(15, entity.getFechaCreacion());
      }
    };
    this.__replacementAdapterOfAplicacionEntity = new EntityInsertionAdapter<AplicacionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE deletes any row that conflicts with the new values and then inserts,
        // so an entity whose id already exists overwrites that whole row. As in the plain insert,
        // an id of 0 is turned into NULL by nullif, so the entity is inserted as a new row.
        return "INSERT OR REPLACE INTO `aplicaciones` (`id`,`loteIdLocal`,`loteIdRemoto`,`fecha`,`productoId`,`productoNombre`,`dosisAplicada`,`unidadDosis`,`areaAplicadaHa`,`costoTotal`,`notas`,`ownerUid`,`idRemoto`,`updatedAt`,`fechaCreacion`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Same binding as the plain insert adapter. The two must stay identical because both fill
      // the same fifteen-column list.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AplicacionEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getLoteIdLocal());
        if (entity.getLoteIdRemoto() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getLoteIdRemoto());
        }
        statement.bindLong(4, entity.getFecha());
        if (entity.getProductoId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getProductoId());
        }
        if (entity.getProductoNombre() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getProductoNombre());
        }
        statement.bindDouble(7, entity.getDosisAplicada());
        if (entity.getUnidadDosis() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getUnidadDosis());
        }
        if (entity.getAreaAplicadaHa() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getAreaAplicadaHa());
        }
        if (entity.getCostoTotal() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getCostoTotal());
        }
        if (entity.getNotas() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getNotas());
        }
        if (entity.getOwnerUid() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getOwnerUid());
        }
        if (entity.getIdRemoto() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getIdRemoto());
        }
        statement.bindLong(14, entity.getUpdatedAt());
        statement.bindLong(15, entity.getFechaCreacion());
      }
    };
    this.__deletionAdapterOfAplicacionEntity = new EntityDeletionOrUpdateAdapter<AplicacionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Only the id identifies the row, so other field values on the passed entity do not
        // matter. An id with no matching row deletes nothing and raises no error.
        return "DELETE FROM `aplicaciones` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AplicacionEntity entity) {
        // The single placeholder is the WHERE id.
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfAplicacionEntity = new EntityDeletionOrUpdateAdapter<AplicacionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Sixteen placeholders: fifteen SET values in column order, then the id in the WHERE
        // clause. OR ABORT makes a constraint violation fail the statement instead of overwriting
        // another row.
        return "UPDATE OR ABORT `aplicaciones` SET `id` = ?,`loteIdLocal` = ?,`loteIdRemoto` = ?,`fecha` = ?,`productoId` = ?,`productoNombre` = ?,`dosisAplicada` = ?,`unidadDosis` = ?,`areaAplicadaHa` = ?,`costoTotal` = ?,`notas` = ?,`ownerUid` = ?,`idRemoto` = ?,`updatedAt` = ?,`fechaCreacion` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AplicacionEntity entity) {
        // Position 1 sets id to the entity's own id, which is also the WHERE key at position 16,
        // so the row keeps its key.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getLoteIdLocal());
        if (entity.getLoteIdRemoto() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getLoteIdRemoto());
        }
        statement.bindLong(4, entity.getFecha());
        if (entity.getProductoId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getProductoId());
        }
        if (entity.getProductoNombre() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getProductoNombre());
        }
        statement.bindDouble(7, entity.getDosisAplicada());
        if (entity.getUnidadDosis() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getUnidadDosis());
        }
        if (entity.getAreaAplicadaHa() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getAreaAplicadaHa());
        }
        if (entity.getCostoTotal() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getCostoTotal());
        }
        if (entity.getNotas() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getNotas());
        }
        if (entity.getOwnerUid() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getOwnerUid());
        }
        if (entity.getIdRemoto() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getIdRemoto());
        }
        statement.bindLong(14, entity.getUpdatedAt());
        statement.bindLong(15, entity.getFechaCreacion());
        // WHERE-clause id. If no row has this id, the update changes zero rows and reports no
        // error.
        statement.bindLong(16, entity.getId());
      }
    };
  }

  // Inserts one entity and gives the caller the row id from insertAndReturnId. The true flag tells
  // CoroutinesRoom.execute that the callable works in a transaction, so Room runs it on its
  // transaction executor rather than on the calling thread.
  @Override
  public Object insertar(final AplicacionEntity aplicacion,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // begin, mark successful, end in finally: the commit happens only if the insert returned
        // without throwing.
        __db.beginTransaction();
        try {
          // A conflict under OR ABORT throws here. setTransactionSuccessful is then skipped, the
          // finally block rolls back, and the exception reaches the caller's coroutine.
          final Long _result = __insertionAdapterOfAplicacionEntity.insertAndReturnId(aplicacion);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // endTransaction must run on every path; without it a failed insert would leave the
          // transaction open on this connection.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts or overwrites by key and returns the row id of the row written. Example: saving an
  // entity with id 7 when row 7 exists replaces row 7 and returns 7.
  @Override
  public Object insertarOReemplazar(final AplicacionEntity aplicacion,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __replacementAdapterOfAplicacionEntity.insertAndReturnId(aplicacion);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes the row with the entity's id inside a transaction. handle reports how many rows it
  // affected, but that count is dropped and the caller only receives Unit.
  @Override
  public Object eliminar(final AplicacionEntity aplicacion,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Any exception here skips setTransactionSuccessful, so the finally block rolls the
          // delete back.
          __deletionAdapterOfAplicacionEntity.handle(aplicacion);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Rewrites the row with the entity's id inside a transaction. As in eliminar, the affected-row
  // count is dropped, so an update that matched no row looks the same to the caller as one that
  // did.
  @Override
  public Object actualizar(final AplicacionEntity aplicacion,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfAplicacionEntity.handle(aplicacion);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns a Flow of all applications for one local lote. The query is acquired and bound once,
  // outside the callable, and then re-run for every emission. For that reason it is released in
  // finalize and not after each query.
  @Override
  public Flow<List<AplicacionEntity>> observarPorLote(final long loteId) {
    // Newest fecha comes first; the SQL sets no order among rows with the same fecha.
    final String _sql = "SELECT * FROM aplicaciones WHERE loteIdLocal = ? ORDER BY fecha DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, loteId);
    // The table array lists `aplicaciones`, so any write to that table through this database makes
    // the Flow run the callable again and emit a fresh list. The false flag means each re-query
    // runs outside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"aplicaciones"}, new Callable<List<AplicacionEntity>>() {
      @Override
      @NonNull
      public List<AplicacionEntity> call() throws Exception {
        // Runs the shared statement with no cancellation signal; the false argument asks DBUtil
        // not to copy the cursor.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on every run, and getColumnIndexOrThrow throws
          // if a column is missing. The entity is therefore built by name and does not depend on
          // the SELECT * column order.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLoteIdLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "loteIdLocal");
          final int _cursorIndexOfLoteIdRemoto = CursorUtil.getColumnIndexOrThrow(_cursor, "loteIdRemoto");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final int _cursorIndexOfProductoId = CursorUtil.getColumnIndexOrThrow(_cursor, "productoId");
          final int _cursorIndexOfProductoNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "productoNombre");
          final int _cursorIndexOfDosisAplicada = CursorUtil.getColumnIndexOrThrow(_cursor, "dosisAplicada");
          final int _cursorIndexOfUnidadDosis = CursorUtil.getColumnIndexOrThrow(_cursor, "unidadDosis");
          final int _cursorIndexOfAreaAplicadaHa = CursorUtil.getColumnIndexOrThrow(_cursor, "areaAplicadaHa");
          final int _cursorIndexOfCostoTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "costoTotal");
          final int _cursorIndexOfNotas = CursorUtil.getColumnIndexOrThrow(_cursor, "notas");
          final int _cursorIndexOfOwnerUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUid");
          final int _cursorIndexOfIdRemoto = CursorUtil.getColumnIndexOrThrow(_cursor, "idRemoto");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfFechaCreacion = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaCreacion");
          // Sized to the row count; a lote with no applications yields an empty list, never null.
          final List<AplicacionEntity> _result = new ArrayList<AplicacionEntity>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits each row exactly once and
          // returns false when none are left.
          while (_cursor.moveToNext()) {
            final AplicacionEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpLoteIdLocal;
            _tmpLoteIdLocal = _cursor.getLong(_cursorIndexOfLoteIdLocal);
            final String _tmpLoteIdRemoto;
            // The isNull check turns a NULL text column into a Java null; the same pattern repeats
            // for every nullable text field below.
            if (_cursor.isNull(_cursorIndexOfLoteIdRemoto)) {
              _tmpLoteIdRemoto = null;
            } else {
              _tmpLoteIdRemoto = _cursor.getString(_cursorIndexOfLoteIdRemoto);
            }
            final long _tmpFecha;
            _tmpFecha = _cursor.getLong(_cursorIndexOfFecha);
            final String _tmpProductoId;
            if (_cursor.isNull(_cursorIndexOfProductoId)) {
              _tmpProductoId = null;
            } else {
              _tmpProductoId = _cursor.getString(_cursorIndexOfProductoId);
            }
            final String _tmpProductoNombre;
            if (_cursor.isNull(_cursorIndexOfProductoNombre)) {
              _tmpProductoNombre = null;
            } else {
              _tmpProductoNombre = _cursor.getString(_cursorIndexOfProductoNombre);
            }
            final double _tmpDosisAplicada;
            // dosisAplicada is read straight into a primitive double without a null check,
            // matching how the adapters always bind it.
            _tmpDosisAplicada = _cursor.getDouble(_cursorIndexOfDosisAplicada);
            final String _tmpUnidadDosis;
            if (_cursor.isNull(_cursorIndexOfUnidadDosis)) {
              _tmpUnidadDosis = null;
            } else {
              _tmpUnidadDosis = _cursor.getString(_cursorIndexOfUnidadDosis);
            }
            final Double _tmpAreaAplicadaHa;
            // A primitive getDouble result cannot represent NULL, so isNull is what lets a NULL
            // area come back as a null Double instead of a number.
            if (_cursor.isNull(_cursorIndexOfAreaAplicadaHa)) {
              _tmpAreaAplicadaHa = null;
            } else {
              _tmpAreaAplicadaHa = _cursor.getDouble(_cursorIndexOfAreaAplicadaHa);
            }
            final Double _tmpCostoTotal;
            if (_cursor.isNull(_cursorIndexOfCostoTotal)) {
              _tmpCostoTotal = null;
            } else {
              _tmpCostoTotal = _cursor.getDouble(_cursorIndexOfCostoTotal);
            }
            final String _tmpNotas;
            if (_cursor.isNull(_cursorIndexOfNotas)) {
              _tmpNotas = null;
            } else {
              _tmpNotas = _cursor.getString(_cursorIndexOfNotas);
            }
            final String _tmpOwnerUid;
            if (_cursor.isNull(_cursorIndexOfOwnerUid)) {
              _tmpOwnerUid = null;
            } else {
              _tmpOwnerUid = _cursor.getString(_cursorIndexOfOwnerUid);
            }
            final String _tmpIdRemoto;
            if (_cursor.isNull(_cursorIndexOfIdRemoto)) {
              _tmpIdRemoto = null;
            } else {
              _tmpIdRemoto = _cursor.getString(_cursorIndexOfIdRemoto);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpFechaCreacion;
            _tmpFechaCreacion = _cursor.getLong(_cursorIndexOfFechaCreacion);
            // Arguments must follow the entity constructor's parameter order, which here matches
            // the column order used by the adapters.
            _item = new AplicacionEntity(_tmpId,_tmpLoteIdLocal,_tmpLoteIdRemoto,_tmpFecha,_tmpProductoId,_tmpProductoNombre,_tmpDosisAplicada,_tmpUnidadDosis,_tmpAreaAplicadaHa,_tmpCostoTotal,_tmpNotas,_tmpOwnerUid,_tmpIdRemoto,_tmpUpdatedAt,_tmpFechaCreacion);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per emission; the statement stays bound so the next
          // invalidation can re-run it.
          _cursor.close();
        }
      }

      // Returns the shared statement to RoomSQLiteQuery's pool once the callable is garbage
      // collected, because the Flow may use it again up to that point.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Looks up one entity by id and returns null when no row matches. The cancellation signal lets
  // cancelling the calling coroutine interrupt the running query.
  @Override
  public Object obtenerPorId(final long id,
      final Continuation<? super AplicacionEntity> $completion) {
    // LIMIT 1 stops after one row, so the method yields at most one entity.
    final String _sql = "SELECT * FROM aplicaciones WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AplicacionEntity>() {
      @Override
      @Nullable
      public AplicacionEntity call() throws Exception {
        // Runs the query outside any transaction; the false flag passed to execute above says no
        // transaction is needed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLoteIdLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "loteIdLocal");
          final int _cursorIndexOfLoteIdRemoto = CursorUtil.getColumnIndexOrThrow(_cursor, "loteIdRemoto");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final int _cursorIndexOfProductoId = CursorUtil.getColumnIndexOrThrow(_cursor, "productoId");
          final int _cursorIndexOfProductoNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "productoNombre");
          final int _cursorIndexOfDosisAplicada = CursorUtil.getColumnIndexOrThrow(_cursor, "dosisAplicada");
          final int _cursorIndexOfUnidadDosis = CursorUtil.getColumnIndexOrThrow(_cursor, "unidadDosis");
          final int _cursorIndexOfAreaAplicadaHa = CursorUtil.getColumnIndexOrThrow(_cursor, "areaAplicadaHa");
          final int _cursorIndexOfCostoTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "costoTotal");
          final int _cursorIndexOfNotas = CursorUtil.getColumnIndexOrThrow(_cursor, "notas");
          final int _cursorIndexOfOwnerUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUid");
          final int _cursorIndexOfIdRemoto = CursorUtil.getColumnIndexOrThrow(_cursor, "idRemoto");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfFechaCreacion = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaCreacion");
          final AplicacionEntity _result;
          // moveToFirst is false on an empty result, which leads to the null return in the else
          // branch.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpLoteIdLocal;
            _tmpLoteIdLocal = _cursor.getLong(_cursorIndexOfLoteIdLocal);
            final String _tmpLoteIdRemoto;
            if (_cursor.isNull(_cursorIndexOfLoteIdRemoto)) {
              _tmpLoteIdRemoto = null;
            } else {
              _tmpLoteIdRemoto = _cursor.getString(_cursorIndexOfLoteIdRemoto);
            }
            final long _tmpFecha;
            _tmpFecha = _cursor.getLong(_cursorIndexOfFecha);
            final String _tmpProductoId;
            if (_cursor.isNull(_cursorIndexOfProductoId)) {
              _tmpProductoId = null;
            } else {
              _tmpProductoId = _cursor.getString(_cursorIndexOfProductoId);
            }
            final String _tmpProductoNombre;
            if (_cursor.isNull(_cursorIndexOfProductoNombre)) {
              _tmpProductoNombre = null;
            } else {
              _tmpProductoNombre = _cursor.getString(_cursorIndexOfProductoNombre);
            }
            final double _tmpDosisAplicada;
            _tmpDosisAplicada = _cursor.getDouble(_cursorIndexOfDosisAplicada);
            final String _tmpUnidadDosis;
            if (_cursor.isNull(_cursorIndexOfUnidadDosis)) {
              _tmpUnidadDosis = null;
            } else {
              _tmpUnidadDosis = _cursor.getString(_cursorIndexOfUnidadDosis);
            }
            final Double _tmpAreaAplicadaHa;
            if (_cursor.isNull(_cursorIndexOfAreaAplicadaHa)) {
              _tmpAreaAplicadaHa = null;
            } else {
              _tmpAreaAplicadaHa = _cursor.getDouble(_cursorIndexOfAreaAplicadaHa);
            }
            final Double _tmpCostoTotal;
            if (_cursor.isNull(_cursorIndexOfCostoTotal)) {
              _tmpCostoTotal = null;
            } else {
              _tmpCostoTotal = _cursor.getDouble(_cursorIndexOfCostoTotal);
            }
            final String _tmpNotas;
            if (_cursor.isNull(_cursorIndexOfNotas)) {
              _tmpNotas = null;
            } else {
              _tmpNotas = _cursor.getString(_cursorIndexOfNotas);
            }
            final String _tmpOwnerUid;
            if (_cursor.isNull(_cursorIndexOfOwnerUid)) {
              _tmpOwnerUid = null;
            } else {
              _tmpOwnerUid = _cursor.getString(_cursorIndexOfOwnerUid);
            }
            final String _tmpIdRemoto;
            if (_cursor.isNull(_cursorIndexOfIdRemoto)) {
              _tmpIdRemoto = null;
            } else {
              _tmpIdRemoto = _cursor.getString(_cursorIndexOfIdRemoto);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpFechaCreacion;
            _tmpFechaCreacion = _cursor.getLong(_cursorIndexOfFechaCreacion);
            _result = new AplicacionEntity(_tmpId,_tmpLoteIdLocal,_tmpLoteIdRemoto,_tmpFecha,_tmpProductoId,_tmpProductoNombre,_tmpDosisAplicada,_tmpUnidadDosis,_tmpAreaAplicadaHa,_tmpCostoTotal,_tmpNotas,_tmpOwnerUid,_tmpIdRemoto,_tmpUpdatedAt,_tmpFechaCreacion);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after use, after the cursor is closed, because this query object is
          // never run again.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the rows of one owner whose idRemoto is still NULL, meaning rows that have no remote
  // id yet. Example: rows with idRemoto NULL, "x" and NULL for the same uid return the two NULL
  // ones.
  @Override
  public Object obtenerSinSincronizar(final String uid,
      final Continuation<? super List<AplicacionEntity>> $completion) {
    // `idRemoto IS NULL` is used because `= NULL` never matches in SQL.
    final String _sql = "SELECT * FROM aplicaciones WHERE ownerUid = ? AND idRemoto IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uid is bound as NULL. `ownerUid = NULL` never evaluates true, so that call returns an
    // empty list rather than the rows with no owner.
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AplicacionEntity>>() {
      @Override
      @NonNull
      public List<AplicacionEntity> call() throws Exception {
        // Each call acquires and releases its own statement in this method, so concurrent calls do
        // not share bound arguments.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLoteIdLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "loteIdLocal");
          final int _cursorIndexOfLoteIdRemoto = CursorUtil.getColumnIndexOrThrow(_cursor, "loteIdRemoto");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final int _cursorIndexOfProductoId = CursorUtil.getColumnIndexOrThrow(_cursor, "productoId");
          final int _cursorIndexOfProductoNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "productoNombre");
          final int _cursorIndexOfDosisAplicada = CursorUtil.getColumnIndexOrThrow(_cursor, "dosisAplicada");
          final int _cursorIndexOfUnidadDosis = CursorUtil.getColumnIndexOrThrow(_cursor, "unidadDosis");
          final int _cursorIndexOfAreaAplicadaHa = CursorUtil.getColumnIndexOrThrow(_cursor, "areaAplicadaHa");
          final int _cursorIndexOfCostoTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "costoTotal");
          final int _cursorIndexOfNotas = CursorUtil.getColumnIndexOrThrow(_cursor, "notas");
          final int _cursorIndexOfOwnerUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUid");
          final int _cursorIndexOfIdRemoto = CursorUtil.getColumnIndexOrThrow(_cursor, "idRemoto");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfFechaCreacion = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaCreacion");
          // Empty when nothing matches; the method never returns null.
          final List<AplicacionEntity> _result = new ArrayList<AplicacionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AplicacionEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpLoteIdLocal;
            _tmpLoteIdLocal = _cursor.getLong(_cursorIndexOfLoteIdLocal);
            final String _tmpLoteIdRemoto;
            if (_cursor.isNull(_cursorIndexOfLoteIdRemoto)) {
              _tmpLoteIdRemoto = null;
            } else {
              _tmpLoteIdRemoto = _cursor.getString(_cursorIndexOfLoteIdRemoto);
            }
            final long _tmpFecha;
            _tmpFecha = _cursor.getLong(_cursorIndexOfFecha);
            final String _tmpProductoId;
            if (_cursor.isNull(_cursorIndexOfProductoId)) {
              _tmpProductoId = null;
            } else {
              _tmpProductoId = _cursor.getString(_cursorIndexOfProductoId);
            }
            final String _tmpProductoNombre;
            if (_cursor.isNull(_cursorIndexOfProductoNombre)) {
              _tmpProductoNombre = null;
            } else {
              _tmpProductoNombre = _cursor.getString(_cursorIndexOfProductoNombre);
            }
            final double _tmpDosisAplicada;
            _tmpDosisAplicada = _cursor.getDouble(_cursorIndexOfDosisAplicada);
            final String _tmpUnidadDosis;
            if (_cursor.isNull(_cursorIndexOfUnidadDosis)) {
              _tmpUnidadDosis = null;
            } else {
              _tmpUnidadDosis = _cursor.getString(_cursorIndexOfUnidadDosis);
            }
            final Double _tmpAreaAplicadaHa;
            if (_cursor.isNull(_cursorIndexOfAreaAplicadaHa)) {
              _tmpAreaAplicadaHa = null;
            } else {
              _tmpAreaAplicadaHa = _cursor.getDouble(_cursorIndexOfAreaAplicadaHa);
            }
            final Double _tmpCostoTotal;
            if (_cursor.isNull(_cursorIndexOfCostoTotal)) {
              _tmpCostoTotal = null;
            } else {
              _tmpCostoTotal = _cursor.getDouble(_cursorIndexOfCostoTotal);
            }
            final String _tmpNotas;
            if (_cursor.isNull(_cursorIndexOfNotas)) {
              _tmpNotas = null;
            } else {
              _tmpNotas = _cursor.getString(_cursorIndexOfNotas);
            }
            final String _tmpOwnerUid;
            if (_cursor.isNull(_cursorIndexOfOwnerUid)) {
              _tmpOwnerUid = null;
            } else {
              _tmpOwnerUid = _cursor.getString(_cursorIndexOfOwnerUid);
            }
            final String _tmpIdRemoto;
            if (_cursor.isNull(_cursorIndexOfIdRemoto)) {
              _tmpIdRemoto = null;
            } else {
              _tmpIdRemoto = _cursor.getString(_cursorIndexOfIdRemoto);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpFechaCreacion;
            _tmpFechaCreacion = _cursor.getLong(_cursorIndexOfFechaCreacion);
            _item = new AplicacionEntity(_tmpId,_tmpLoteIdLocal,_tmpLoteIdRemoto,_tmpFecha,_tmpProductoId,_tmpProductoNombre,_tmpDosisAplicada,_tmpUnidadDosis,_tmpAreaAplicadaHa,_tmpCostoTotal,_tmpNotas,_tmpOwnerUid,_tmpIdRemoto,_tmpUpdatedAt,_tmpFechaCreacion);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every application of one owner on one local lote. The SQL has no ORDER BY, so callers
  // must not rely on the order of the list.
  @Override
  public Object obtenerPorDuenoYLote(final String uid, final long loteId,
      final Continuation<? super List<AplicacionEntity>> $completion) {
    final String _sql = "SELECT * FROM aplicaciones WHERE ownerUid = ? AND loteIdLocal = ?";
    // Two placeholders: position 1 is the uid and position 2 is the lote id, matching their order
    // in the WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // As in obtenerSinSincronizar, a null uid binds NULL and so matches no rows.
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    // The index is set explicitly to 2 so the lote id lands on the second placeholder after the
    // uid.
    _argIndex = 2;
    _statement.bindLong(_argIndex, loteId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AplicacionEntity>>() {
      @Override
      @NonNull
      public List<AplicacionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLoteIdLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "loteIdLocal");
          final int _cursorIndexOfLoteIdRemoto = CursorUtil.getColumnIndexOrThrow(_cursor, "loteIdRemoto");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final int _cursorIndexOfProductoId = CursorUtil.getColumnIndexOrThrow(_cursor, "productoId");
          final int _cursorIndexOfProductoNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "productoNombre");
          final int _cursorIndexOfDosisAplicada = CursorUtil.getColumnIndexOrThrow(_cursor, "dosisAplicada");
          final int _cursorIndexOfUnidadDosis = CursorUtil.getColumnIndexOrThrow(_cursor, "unidadDosis");
          final int _cursorIndexOfAreaAplicadaHa = CursorUtil.getColumnIndexOrThrow(_cursor, "areaAplicadaHa");
          final int _cursorIndexOfCostoTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "costoTotal");
          final int _cursorIndexOfNotas = CursorUtil.getColumnIndexOrThrow(_cursor, "notas");
          final int _cursorIndexOfOwnerUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUid");
          final int _cursorIndexOfIdRemoto = CursorUtil.getColumnIndexOrThrow(_cursor, "idRemoto");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfFechaCreacion = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaCreacion");
          final List<AplicacionEntity> _result = new ArrayList<AplicacionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AplicacionEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpLoteIdLocal;
            _tmpLoteIdLocal = _cursor.getLong(_cursorIndexOfLoteIdLocal);
            final String _tmpLoteIdRemoto;
            if (_cursor.isNull(_cursorIndexOfLoteIdRemoto)) {
              _tmpLoteIdRemoto = null;
            } else {
              _tmpLoteIdRemoto = _cursor.getString(_cursorIndexOfLoteIdRemoto);
            }
            final long _tmpFecha;
            _tmpFecha = _cursor.getLong(_cursorIndexOfFecha);
            final String _tmpProductoId;
            if (_cursor.isNull(_cursorIndexOfProductoId)) {
              _tmpProductoId = null;
            } else {
              _tmpProductoId = _cursor.getString(_cursorIndexOfProductoId);
            }
            final String _tmpProductoNombre;
            if (_cursor.isNull(_cursorIndexOfProductoNombre)) {
              _tmpProductoNombre = null;
            } else {
              _tmpProductoNombre = _cursor.getString(_cursorIndexOfProductoNombre);
            }
            final double _tmpDosisAplicada;
            _tmpDosisAplicada = _cursor.getDouble(_cursorIndexOfDosisAplicada);
            final String _tmpUnidadDosis;
            if (_cursor.isNull(_cursorIndexOfUnidadDosis)) {
              _tmpUnidadDosis = null;
            } else {
              _tmpUnidadDosis = _cursor.getString(_cursorIndexOfUnidadDosis);
            }
            final Double _tmpAreaAplicadaHa;
            if (_cursor.isNull(_cursorIndexOfAreaAplicadaHa)) {
              _tmpAreaAplicadaHa = null;
            } else {
              _tmpAreaAplicadaHa = _cursor.getDouble(_cursorIndexOfAreaAplicadaHa);
            }
            final Double _tmpCostoTotal;
            if (_cursor.isNull(_cursorIndexOfCostoTotal)) {
              _tmpCostoTotal = null;
            } else {
              _tmpCostoTotal = _cursor.getDouble(_cursorIndexOfCostoTotal);
            }
            final String _tmpNotas;
            if (_cursor.isNull(_cursorIndexOfNotas)) {
              _tmpNotas = null;
            } else {
              _tmpNotas = _cursor.getString(_cursorIndexOfNotas);
            }
            final String _tmpOwnerUid;
            if (_cursor.isNull(_cursorIndexOfOwnerUid)) {
              _tmpOwnerUid = null;
            } else {
              _tmpOwnerUid = _cursor.getString(_cursorIndexOfOwnerUid);
            }
            final String _tmpIdRemoto;
            if (_cursor.isNull(_cursorIndexOfIdRemoto)) {
              _tmpIdRemoto = null;
            } else {
              _tmpIdRemoto = _cursor.getString(_cursorIndexOfIdRemoto);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpFechaCreacion;
            _tmpFechaCreacion = _cursor.getLong(_cursorIndexOfFechaCreacion);
            _item = new AplicacionEntity(_tmpId,_tmpLoteIdLocal,_tmpLoteIdRemoto,_tmpFecha,_tmpProductoId,_tmpProductoNombre,_tmpDosisAplicada,_tmpUnidadDosis,_tmpAreaAplicadaHa,_tmpCostoTotal,_tmpNotas,_tmpOwnerUid,_tmpIdRemoto,_tmpUpdatedAt,_tmpFechaCreacion);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released in finally so the pooled statement goes back even if reading a column throws.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits the total cost of one lote and re-emits whenever `aplicaciones` changes. SUM skips NULL
  // costs and COALESCE turns an empty or all-NULL sum into 0. Example: costs 10.5, NULL and 4.5
  // give 15.0, and a lote with no rows gives 0.0.
  @Override
  public Flow<Double> observarCostoTotal(final long loteId) {
    final String _sql = "SELECT COALESCE(SUM(costoTotal), 0) FROM aplicaciones WHERE loteIdLocal = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, loteId);
    // The statement is bound once and reused for every emission; it is released in finalize below,
    // not after each query.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"aplicaciones"}, new Callable<Double>() {
      @Override
      @Nullable
      public Double call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Double _result;
          // An aggregate with no GROUP BY returns exactly one row, so this branch is taken; the
          // else branch only handles a cursor with no rows.
          if (_cursor.moveToFirst()) {
            final Double _tmp;
            // Index 0 is the only column, the unnamed COALESCE expression. Because of COALESCE it
            // is not expected to be NULL, but a NULL would still map to a null Double.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getDouble(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the statement must survive for later emissions.
          _cursor.close();
        }
      }

      // Returns the bound statement to the pool once the Flow's callable is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // No type converters are needed, because every column maps directly to a long, double or String;
  // the returned list is therefore empty.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
