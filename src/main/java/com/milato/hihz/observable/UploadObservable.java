/*
 * Holds upload percent and status on one shared instance. The setters notify no one, so callers
 * set the fields first and then call change; observers read the values back through the getters
 * after notification.
 */
package com.milato.hihz.observable;

import com.milato.hihz.common.Type;

import java.util.Observable;

public class UploadObservable extends Observable {


    private int percent = 0;

    public int getPercent() {
        return percent;
    }

    public Type.UploadStatus getStatus() {
        return status;
    }

    private Type.UploadStatus status = Type.UploadStatus.DEFAULT;

    private static UploadObservable instance;

    public static UploadObservable getInstance() {
        if (instance == null) {
            instance = new UploadObservable();
        }
        return instance;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /**
     * A null status falls back to DEFAULT, so getStatus never returns null.
     */
    public void setStatus(Type.UploadStatus status) {
        if (status != null) {
            this.status = status;
        } else {
            this.status = Type.UploadStatus.DEFAULT;
        }

    }

    public void change() {
        setChanged();
        notifyObservers();
    }
}
