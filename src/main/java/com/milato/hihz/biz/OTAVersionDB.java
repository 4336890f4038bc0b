/*
 * Wraps the greenDAO OTAVersionBeanDao taken from DBUtil's DaoSession as a lazily created
 * singleton. It offers lookups by device type, by type and version number, and by primary key,
 * plus insert and update. Each query first calls detachAll, which clears the DAO's identity scope
 * so rows are read fresh from the database rather than returned from cached entities.
 */
package com.milato.hihz.biz;

import android.text.TextUtils;

import com.milato.hihz.entiy.OTAVersionBean;
import com.milato.hihz.entiy.OTAVersionBeanDao;
import com.milato.hihz.utils.DBUtil;

import java.util.List;

public class OTAVersionDB
{
    private OTAVersionBeanDao mOTAVersionBeanDao = null;

    private static OTAVersionDB instance = null;

    private OTAVersionDB()
    {
        mOTAVersionBeanDao = DBUtil.getInstance().getDaoSession().getOTAVersionBeanDao();
    }

    public static OTAVersionDB getInstance()
    {
        if (instance == null)
        {
            instance = new OTAVersionDB();
        }
        return instance;
    }

    /**
     * 根据类型查询
     *
     * @param type
     * @return
     */
    public OTAVersionBean getEntityByType(String type)
    {
        // An empty type or a missing DAO returns null without querying; when several rows share
        // the type, the first in query order is returned.
        if (!TextUtils.isEmpty(type) && mOTAVersionBeanDao != null)
        {
            mOTAVersionBeanDao.detachAll();
            List<OTAVersionBean> list = mOTAVersionBeanDao.queryBuilder()
                    .where(OTAVersionBeanDao.Properties.DeviceType.eq(type)).list();
            if (list != null && list.size() > 0)
            {
                return list.get(0);
            }

        }
        return null;
    }

    public OTAVersionBean getEntity(String type, String versionNo)
    {
        // Both device type and version number must match; versionNo itself is not checked for
        // emptiness.
        if (!TextUtils.isEmpty(type) && mOTAVersionBeanDao != null)
        {
            mOTAVersionBeanDao.detachAll();
            List<OTAVersionBean> list = mOTAVersionBeanDao.queryBuilder()
                    .where(OTAVersionBeanDao.Properties.DeviceType.eq(type), OTAVersionBeanDao.Properties.VersionNo.eq(versionNo)).list();
            if (list != null && list.size() > 0)
            {
                return list.get(0);
            }

        }
        return null;
    }

    /**
     * 根据主键查询
     *
     * @param id
     * @return
     */
    public OTAVersionBean getEntityByID(long id)
    {
        // Unlike the other lookups, this one has no DAO null check; it returns null when no row
        // has this id.
        mOTAVersionBeanDao.detachAll();
        List<OTAVersionBean> list = mOTAVersionBeanDao.queryBuilder()
                .where(OTAVersionBeanDao.Properties.Id.eq(id)).list();
        if (list != null && list.size() > 0)
        {
            return list.get(0);
        }
        return null;
    }

    /**
     * 根据类型查询是否存在
     *
     * @param type
     * @return
     */
    public int getCountByType(String type)
    {
        // Returns the number of rows with this type, or 0 for an empty type.
        if (!TextUtils.isEmpty(type) && mOTAVersionBeanDao != null)
        {
            mOTAVersionBeanDao.detachAll();
            List<OTAVersionBean> list = mOTAVersionBeanDao.queryBuilder()
                    .where(OTAVersionBeanDao.Properties.DeviceType.eq(type)).list();
            if (list != null)
            {
                return list.size();
            }
        }
        return 0;
    }

    public boolean addOrUpdateEntityByType(OTAVersionBean bean)
    {
        // A bean with an id is updated as an existing row; a bean without one is inserted. true is
        // returned on both paths.
        if (bean != null && bean.getId() != null)
        {
            mOTAVersionBeanDao.update(bean);
            return true;
        }
        mOTAVersionBeanDao.insert(bean);
        return true;
    }

    /**
     * 根据类型查询主键
     *
     * @param type
     * @return
     */
    public long getIDByType(String type)
    {
        if (!TextUtils.isEmpty(type) && mOTAVersionBeanDao != null)
        {
            mOTAVersionBeanDao.detachAll();
            List<OTAVersionBean> list = mOTAVersionBeanDao.queryBuilder()
                    .where(OTAVersionBeanDao.Properties.DeviceType.eq(type)).list();
            if (list != null && list.size() > 0)
            {
                // The id of the first matching row; -1 means no row matched or the type was empty.
                return list.get(0).getId();
            }
        }
        return -1;
    }

    public void addEntity(OTAVersionBean bean)
    {
        // Plain insert with no id check, unlike addOrUpdateEntityByType.
        mOTAVersionBeanDao.insert(bean);
    }

    public void updateEntity(OTAVersionBean bean)
    {
        mOTAVersionBeanDao.update(bean);
    }
}
