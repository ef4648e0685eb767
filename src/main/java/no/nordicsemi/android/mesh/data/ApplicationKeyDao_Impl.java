/*
 * Writes single ApplicationKey objects to the application_key table through Room. The constructor
 * builds three adapters on the shared database: an insert that replaces conflicting rows, a delete
 * matched on id, and an update matched on id. insert, delete and update each run their adapter
 * call inside a transaction that commits only if the adapter returns normally.
 */
package no.nordicsemi.android.mesh.data;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import no.nordicsemi.android.mesh.ApplicationKey;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ApplicationKeyDao_Impl implements ApplicationKeyDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ApplicationKey> __insertionAdapterOfApplicationKey;

  private final EntityDeletionOrUpdateAdapter<ApplicationKey> __deletionAdapterOfApplicationKey;

  private final EntityDeletionOrUpdateAdapter<ApplicationKey> __updateAdapterOfApplicationKey;

  public ApplicationKeyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfApplicationKey = new EntityInsertionAdapter<ApplicationKey>(__db) {
      @Override
      public String createQuery() {
        // Parameters follow the column list, and bind must fill them in the same order. nullif
        // writes an id of 0 as NULL and keeps any other id, so getId() 5 writes 5. OR REPLACE
        // removes a row that clashes on a unique constraint instead of failing.
        return "INSERT OR REPLACE INTO `application_key` (`bound_key_index`,`id`,`mesh_uuid`,`index`,`name`,`key`,`old_key`) VALUES (?,nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApplicationKey value) {
        stmt.bindLong(1, value.getBoundNetKeyIndex());
        stmt.bindLong(2, value.getId());
        // Nullable text and blob fields are checked first so that a null field is stored as SQL
        // NULL.
        if (value.getMeshUuid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMeshUuid());
        }
        stmt.bindLong(4, value.getKeyIndex());
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getKey() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.getKey());
        }
        if (value.getOldKey() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindBlob(7, value.getOldKey());
        }
      }
    };
    this.__deletionAdapterOfApplicationKey = new EntityDeletionOrUpdateAdapter<ApplicationKey>(__db) {
      @Override
      public String createQuery() {
        // Only the id is matched, so the key's other fields do not affect which row is removed.
        return "DELETE FROM `application_key` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApplicationKey value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfApplicationKey = new EntityDeletionOrUpdateAdapter<ApplicationKey>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `application_key` SET `bound_key_index` = ?,`id` = ?,`mesh_uuid` = ?,`index` = ?,`name` = ?,`key` = ?,`old_key` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApplicationKey value) {
        stmt.bindLong(1, value.getBoundNetKeyIndex());
        stmt.bindLong(2, value.getId());
        if (value.getMeshUuid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMeshUuid());
        }
        stmt.bindLong(4, value.getKeyIndex());
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getKey() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.getKey());
        }
        if (value.getOldKey() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindBlob(7, value.getOldKey());
        }
        // The id is bound twice, once as the new value at position 2 and once as the WHERE match
        // at position 8, so the row keeps its id. For example, a key with id 3 rewrites the row
        // whose id is 3.
        stmt.bindLong(8, value.getId());
      }
    };
  }

  @Override
  public long insert(final ApplicationKey applicationKey) {
    // Room check that rejects this blocking call when it is made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id that SQLite reports for the inserted row.
      long _result = __insertionAdapterOfApplicationKey.insertAndReturnId(applicationKey);
      // Marking success before endTransaction is what commits the change. If the adapter throws,
      // this line is skipped and endTransaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ApplicationKey applicationKey) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The row count from handle is discarded, so deleting a key whose id matches no row passes
      // silently.
      __deletionAdapterOfApplicationKey.handle(applicationKey);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ApplicationKey applicationKey) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfApplicationKey.handle(applicationKey);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Empty because every bound field is a primitive, a String or a byte array, so no type converter
  // is needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
