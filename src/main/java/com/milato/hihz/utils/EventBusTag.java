/*
 * String keys for EventBus events, so posters and subscribers match on a shared constant.
 */
package com.milato.hihz.utils;

public class EventBusTag {
    public static final String VISIBLEBOT = "HZ000111";
    public static final String FILENUM="HZ000112";
    public static final String ONRESTART="HZ000113";
    public static final String UPDATEDATA="HZ000114";
    public static final String UPDATEDATAIMAGE="HZ000115";
}
