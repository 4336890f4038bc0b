/*
 * Broadcasts OTA download events from one shared instance: update stores an event type code and
 * the current file entity, then notifies every registered observer with the type code as the
 * argument.
 */
package com.milato.hihz.observable;

import com.milato.hihz.entiy.DownloadFileEntity;

import java.util.Observable;

public class OTADownloadObservable extends Observable {
    public static Integer Type_Unknow = 0;
    public static Integer Type_Start = 1;
    public static Integer Type_Progress = 2;
    public static Integer Type_AllFinish = 3;
    public static Integer Type_Failed = 4;
    private DownloadFileEntity entity = null;
    private Integer type = Type_Unknow;

    public DownloadFileEntity getEntity() {
        return entity;
    }

    private OTADownloadObservable() {
    }

    private static OTADownloadObservable instance;

    public static OTADownloadObservable getInstance() {
        if (instance == null) {
            instance = new OTADownloadObservable();
        }
        return instance;
    }


    /**
     * Observers receive only the type code, so they read the file details back through getEntity,
     * which holds the entity from the latest update.
     */
    public void update(Integer type, DownloadFileEntity entity) {


        this.type = type;
        this.entity = entity;
        setChanged();
        notifyObservers(type);
    }

}
