/*
 * Maps OTAVersionBean objects to the twelve columns of OTAVERSION_BEAN for greenDAO. The ordinal
 * of each Property is both its cursor offset and its bind position minus one, and it matches the
 * column order in createTable. A change to any one of these must be made in all of them, in
 * readEntity and the entity constructor too, together with a raise of the schema version. Null
 * fields are stored as SQL NULL, because their bind is skipped after clearBindings, and they read
 * back as null. The _id column is the key: SQLite gives it on insert and updateKeyAfterInsert
 * copies it onto the entity.
 */
package com.milato.hihz.entiy;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;

/**
 * DAO for table "OTAVERSION_BEAN".
 */
public class OTAVersionBeanDao extends AbstractDao<OTAVersionBean, Long> {

    /**
     * Must equal the table name written literally in createTable and dropTable.
     */
    public static final String TABLENAME = "OTAVERSION_BEAN";

    /**
     * Properties of entity OTAVersionBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The only primary-key property (true); its column is "_id", not "ID".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ServiceFileLen = new Property(1, Long.class, "serviceFileLen", false, "SERVICE_FILE_LEN");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
        public final static Property VersionCode = new Property(3, Long.class, "versionCode", false, "VERSION_CODE");
        public final static Property VersionName = new Property(4, String.class, "versionName", false, "VERSION_NAME");
        public final static Property DeviceType = new Property(5, String.class, "deviceType", false, "DEVICE_TYPE");
        public final static Property DownloadName = new Property(6, String.class, "downloadName", false, "DOWNLOAD_NAME");
        public final static Property LcoalPath = new Property(7, String.class, "lcoalPath", false, "LCOAL_PATH");
        public final static Property ServiceName = new Property(8, String.class, "serviceName", false, "SERVICE_NAME");
        public final static Property LocalFileLen = new Property(9, Long.class, "localFileLen", false, "LOCAL_FILE_LEN");
        /**
         * A Boolean held in an INTEGER column as 1 or 0; see bindValues and readEntity.
         */
        public final static Property IsOwn = new Property(10, Boolean.class, "isOwn", false, "IS_OWN");
        public final static Property VersionNo = new Property(11, String.class, "versionNo", false, "VERSION_NO");
    }


    public OTAVersionBeanDao(DaoConfig config) {
        super(config);
    }

    public OTAVersionBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, opening on a database that already has the table does nothing instead
        // of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here is the order of the Properties ordinals. AUTOINCREMENT keeps SQLite
        // from reusing the ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"OTAVERSION_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SERVICE_FILE_LEN\" INTEGER," + // 1: serviceFileLen
                "\"URL\" TEXT," + // 2: url
                "\"VERSION_CODE\" INTEGER," + // 3: versionCode
                "\"VERSION_NAME\" TEXT," + // 4: versionName
                "\"DEVICE_TYPE\" TEXT," + // 5: deviceType
                "\"DOWNLOAD_NAME\" TEXT," + // 6: downloadName
                "\"LCOAL_PATH\" TEXT," + // 7: lcoalPath
                "\"SERVICE_NAME\" TEXT," + // 8: serviceName
                "\"LOCAL_FILE_LEN\" INTEGER," + // 9: localFileLen
                "\"IS_OWN\" INTEGER," + // 10: isOwn
                "\"VERSION_NO\" TEXT);"); // 11: versionNo
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OTAVERSION_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OTAVersionBean entity) {
        // Every parameter is reset to NULL first, so a field skipped below because it is null is
        // written as NULL and not as a value left from an earlier use of the statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Positions are ordinal + 1, so _id is 1 and versionNo is 12. A null id leaves _id
            // NULL, and SQLite then assigns one on insert.
            stmt.bindLong(1, id);
        }

        Long serviceFileLen = entity.getServiceFileLen();
        if (serviceFileLen != null) {
            stmt.bindLong(2, serviceFileLen);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }

        Long versionCode = entity.getVersionCode();
        if (versionCode != null) {
            stmt.bindLong(4, versionCode);
        }

        String versionName = entity.getVersionName();
        if (versionName != null) {
            stmt.bindString(5, versionName);
        }

        String deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindString(6, deviceType);
        }

        String downloadName = entity.getDownloadName();
        if (downloadName != null) {
            stmt.bindString(7, downloadName);
        }

        String lcoalPath = entity.getLcoalPath();
        if (lcoalPath != null) {
            stmt.bindString(8, lcoalPath);
        }

        String serviceName = entity.getServiceName();
        if (serviceName != null) {
            stmt.bindString(9, serviceName);
        }

        Long localFileLen = entity.getLocalFileLen();
        if (localFileLen != null) {
            stmt.bindLong(10, localFileLen);
        }

        Boolean isOwn = entity.getIsOwn();
        if (isOwn != null) {
            // true is stored as 1 and false as 0.
            stmt.bindLong(11, isOwn ? 1L: 0L);
        }

        String versionNo = entity.getVersionNo();
        if (versionNo != null) {
            stmt.bindString(12, versionNo);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, OTAVersionBean entity) {
        // Wraps the Android statement so both statement types share one binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets the entity's columns start later in a wider cursor; the key is its first
        // column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public OTAVersionBean readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order 0..11; a NULL column becomes null rather than 0 or an
        // empty string.
        OTAVersionBean entity = new OTAVersionBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // serviceFileLen
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // url
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // versionCode
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // versionName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // deviceType
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // downloadName
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // lcoalPath
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // serviceName
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // localFileLen
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // isOwn
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // versionNo
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, OTAVersionBean entity, int offset) {
        // Refills an existing instance in place with the same column mapping, for example to
        // refresh a cached entity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServiceFileLen(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setVersionCode(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setVersionName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDeviceType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDownloadName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLcoalPath(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setServiceName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLocalFileLen(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setIsOwn(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setVersionNo(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
     }

    @Override
    protected final Long updateKeyAfterInsert(OTAVersionBean entity, long rowId) {
        // Because _id is INTEGER PRIMARY KEY, the row id of the insert is the id, and it is set on
        // the entity so later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(OTAVersionBean entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OTAVersionBean entity) {
        // An entity without an id counts as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Entities may be updated in place and refreshed through readEntity with an existing
        // instance.
        return true;
    }

}
