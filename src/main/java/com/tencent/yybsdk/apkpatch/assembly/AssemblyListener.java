/*
 * PatchAssembly.run calls onFailure for any Throwable, including one thrown by onSuccess.
 */
package com.tencent.yybsdk.apkpatch.assembly;

/**
 * Hears how each PatchAssembly ended, on the executor's worker thread.
 */
public interface AssemblyListener {
    void onSuccess(PatchAssembly assembly);

    void onFailure(PatchAssembly assembly, Throwable e);
}
