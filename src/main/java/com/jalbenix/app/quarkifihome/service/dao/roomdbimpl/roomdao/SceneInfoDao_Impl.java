/*
 * Stores and reads Scene objects in the SceneInfo table of a RoomDatabase. The constructor builds
 * two reusable statement adapters on the shared database handle: an insert-or-replace that writes
 * four columns and a delete matched on sceneId. addScene and removeScene each run one adapter call
 * inside its own transaction. getAllScenesInfo maps every row back into a new Scene through a
 * cursor.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalbenix.app.quarkifihome.service.model.Scene;

import java.util.ArrayList;
import java.util.List;

public final class SceneInfoDao_Impl implements SceneInfoDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Scene> __insertionAdapterOfScene;

  private final EntityDeletionOrUpdateAdapter<Scene> __deletionAdapterOfScene;

  public SceneInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScene = new EntityInsertionAdapter<Scene>(__db) {
      @Override
      public String createQuery() {
        // With INSERT OR REPLACE, a row that breaks a primary key or unique constraint replaces
        // the stored row instead of failing, so adding a scene again overwrites it.
        return "INSERT OR REPLACE INTO `SceneInfo` (`synchState`,`sceneId`,`scene`,`drawableImg`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Scene value) {
        // synchState is a primitive int and is always bound; each string field is checked and
        // bound as SQL NULL when it is absent.
        stmt.bindLong(1, value.getSynchState());
        if (value.getSceneId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSceneId());
        }
        if (value.getScene() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getScene());
        }
        if (value.getDrawableImg() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDrawableImg());
        }
      }
    };
    this.__deletionAdapterOfScene = new EntityDeletionOrUpdateAdapter<Scene>(__db) {
      @Override
      public String createQuery() {
        // Only sceneId is used to find the row, so the other fields of the Scene passed in do not
        // matter; a null sceneId binds NULL, and `= NULL` matches no row.
        return "DELETE FROM `SceneInfo` WHERE `sceneId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Scene value) {
        if (value.getSceneId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSceneId());
        }
      }
    };
  }

  @Override
  public void addScene(Scene scene) {
    __db.assertNotSuspendingTransaction();
    // endTransaction in the finally block commits only if setTransactionSuccessful was reached, so
    // an exception from the insert rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfScene.insert(scene);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Scene> getAllScenesInfo() {
    final String _sql = "Select * from SceneInfo";
    // The pooled statement takes zero arguments and must be released after use, which the finally
    // block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, and the lookup throws if a
      // column is missing from the result.
      final int _cursorIndexOfSynchState = CursorUtil.getColumnIndexOrThrow(_cursor, "synchState");
      final int _cursorIndexOfSceneId = CursorUtil.getColumnIndexOrThrow(_cursor, "sceneId");
      final int _cursorIndexOfScene = CursorUtil.getColumnIndexOrThrow(_cursor, "scene");
      final int _cursorIndexOfDrawableImg = CursorUtil.getColumnIndexOrThrow(_cursor, "drawableImg");
      // The list is sized to the row count; an empty table gives an empty list, never null.
      final List<Scene> _result = new ArrayList<Scene>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Scene _item;
        _item = new Scene();
        final int _tmpSynchState;
        // A NULL synchState would be read as 0 here, because getInt has no null case.
        _tmpSynchState = _cursor.getInt(_cursorIndexOfSynchState);
        _item.setSynchState(_tmpSynchState);
        final String _tmpSceneId;
        if (_cursor.isNull(_cursorIndexOfSceneId)) {
          _tmpSceneId = null;
        } else {
          _tmpSceneId = _cursor.getString(_cursorIndexOfSceneId);
        }
        _item.setSceneId(_tmpSceneId);
        final String _tmpScene;
        if (_cursor.isNull(_cursorIndexOfScene)) {
          _tmpScene = null;
        } else {
          _tmpScene = _cursor.getString(_cursorIndexOfScene);
        }
        _item.setScene(_tmpScene);
        final String _tmpDrawableImg;
        if (_cursor.isNull(_cursorIndexOfDrawableImg)) {
          _tmpDrawableImg = null;
        } else {
          _tmpDrawableImg = _cursor.getString(_cursorIndexOfDrawableImg);
        }
        _item.setDrawableImg(_tmpDrawableImg);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement happen even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void removeScene(Scene scene) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The delete matches on sceneId only, as set by the deletion adapter above.
      __deletionAdapterOfScene.handle(scene);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
