/*
 * Builds the greenDAO session for OTAVersionBean: it copies that entity's DAO configuration, gives
 * it an identity scope of the requested type, creates the DAO and registers it so the session's
 * generic entity methods can find it.
 */
package com.milato.hihz.entiy;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig oTAVersionBeanDaoConfig;

    private final OTAVersionBeanDao oTAVersionBeanDao;


    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope out of the shared config map entry.
        oTAVersionBeanDaoConfig = daoConfigMap.get(OTAVersionBeanDao.class).clone();
        oTAVersionBeanDaoConfig.initIdentityScope(type);

        oTAVersionBeanDao = new OTAVersionBeanDao(oTAVersionBeanDaoConfig, this);

        registerDao(OTAVersionBean.class, oTAVersionBeanDao);
    }

    /**
     * Empties the cached entities, so later loads read from the database again.
     */
    public void clear() {
        oTAVersionBeanDaoConfig.clearIdentityScope();
    }

    public OTAVersionBeanDao getOTAVersionBeanDao() {
        return oTAVersionBeanDao;
    }

}
