/*
 * Declares the Room database: which classes become tables, the schema version, the converter class
 * Room applies to column types SQLite cannot store directly, and one accessor per DAO. Room
 * generates the concrete subclass when the app is built. RoomDBManager builds that subclass with
 * Room.databaseBuilder under the name "qcenz-db" and exposes it through its public db field.
 * Tables are read and written only through the DAOs these accessors return, and Room also
 * generates their implementations.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.converter.Converters;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.ActionsDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.AdvSynchDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.DBStatusDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.DeviceDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.EventRulesDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.JSONDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.LocationDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.OperationStateDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.PropertyDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.RemDeviceDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.SceneDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.SceneInfoDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.SynchDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.TimedRulesDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.WifiDao;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.AdvSetting;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.DBStatus;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.JsonDBEntity;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.SceneDetail;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Location;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.service.model.RemDevice;
import com.jalbenix.app.quarkifihome.service.model.Scene;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.jalbenix.app.quarkifihome.service.model.room.ActionRM;
import com.jalbenix.app.quarkifihome.service.model.room.EventRuleRM;
import com.jalbenix.app.quarkifihome.service.model.room.SynchReportRM;
import com.jalbenix.app.quarkifihome.service.model.room.TimedRuleRM;

/**
 * Each listed class becomes its own table, including plain model classes such as Device and
 * Location. Room compares the schema stored in the database file with this version number. If any
 * listed class changes its columns, version must be raised, and the builder in RoomDBManager must
 * then supply a migration for existing installs.
 */
@Database(entities = {DBStatus.class, Device.class, RemDevice.class, WiFiConnectionInfo.class, ActionRM.class, EventRuleRM.class, TimedRuleRM.class, Property.class, Location.class, Scene.class, SceneDetail.class, SynchReportRM.class, AdvSetting.class, JsonDBEntity.class}, version = 1)
@TypeConverters({Converters.class})
public abstract class AppDatabase extends RoomDatabase {
    // Room implements each abstract accessor on the generated subclass, so none of these methods
    // needs a body here.
    public abstract DBStatusDao dbStatusDao();

    public abstract DeviceDao deviceDao();

    public abstract RemDeviceDao remDeviceDao();

    public abstract WifiDao wifiDao();

    public abstract ActionsDao actionsDao();

    public abstract EventRulesDao eventRulesDao();

    public abstract TimedRulesDao timedRulesDao();

    public abstract PropertyDao propertyDao();

    public abstract LocationDao locationDao();

    public abstract SceneDao sceneDao();

    public abstract SceneInfoDao sceneInfoDao();

    public abstract SynchDao synchDao();

    public abstract AdvSynchDao advSynchDao();

    public abstract OperationStateDao operationStateDao();

    public abstract JSONDao jsonDao();
}
