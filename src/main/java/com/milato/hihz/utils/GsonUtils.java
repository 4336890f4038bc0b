package com.milato.hihz.utils;

import com.google.gson.Gson;

/**
 * The one Gson the app parses the cloud's replies with.
 */
public class GsonUtils {

    private static GsonUtils instance;
    private final Gson gson = new Gson();

    private GsonUtils() {
    }

    public static synchronized GsonUtils getInstance() {
        if (instance == null) {
            instance = new GsonUtils();
        }
        return instance;
    }

    public Gson getGson() {
        return gson;
    }
}
