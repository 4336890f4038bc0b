/*
 * A shared instance whose update marks it changed and notifies all observers with no argument,
 * serving as a bare connectivity-change signal.
 */
package com.milato.hihz.utils;

import java.util.Observable;

public class ConnectDvrObserable extends Observable {


    private String tag = null;

    private ConnectDvrObserable(){}
    private static ConnectDvrObserable instance;
    public static ConnectDvrObserable getInstance(){

        if(instance==null){
            instance = new ConnectDvrObserable();
        }
        return instance;
    }

    public void update(){
        setChanged();
        notifyObservers();
    }

}
