/*
 * Holds a single public string constant, read through the class name.
 */
package com.milato.hihz.common;

public class Action {

    public static final String ACTION_DOWNLOAD_LOG = "com.milato.download_log_finish";
}
