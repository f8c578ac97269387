/*
 * A single method, so a lambda can implement it; each status arrives with an error code and a
 * message.
 */
package com.tencent.yybsdk.apkpatch;

/**
 * Implemented by the caller to hear a task's status: 2 running, 3 pausing, 4 paused, 6 canceled,
 * 7 success, 8 failed.
 */
public interface PatchCallback {
    void onStatusChanged(PatchTaskInfo info, int status, int errorCode, String errMsg);
}
