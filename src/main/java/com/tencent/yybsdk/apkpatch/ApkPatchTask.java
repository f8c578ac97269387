/*
 * Runs one APK patch job: it reads a gzip-wrapped patch stream, rebuilds the new APK in a
 * temporary merging file, and renames that file onto the target path. The header's algorithm picks
 * one of two paths. Algorithm 32 copies each entry from the patch or the old APK, and it resumes
 * by entry count and output position. Algorithm 64 rebuilds old entry data in parallel blocks,
 * runs bspatch, writes headers with space reserved for bodies filled later, and waits for the
 * executor. runPatch drives the whole flow, and its finally block settles the result from status,
 * canceled and paused. pause and cancel set volatile flags and close the streams, so a failure
 * seen while stopping is not counted as a patch error.
 */
package com.tencent.yybsdk.apkpatch;

import android.text.TextUtils;

import com.tencent.yybsdk.apkpatch.assembly.AssemblyExecutor;
import com.tencent.yybsdk.apkpatch.assembly.AssemblyListener;
import com.tencent.yybsdk.apkpatch.assembly.IOPool;
import com.tencent.yybsdk.apkpatch.assembly.PatchAssembly;
import com.tencent.yybsdk.apkpatch.bsdiff.Bspatch;
import com.tencent.yybsdk.apkpatch.bsdiff.BspatchListener;
import com.tencent.yybsdk.apkpatch.gzip.PatchGzipStream;
import com.tencent.yybsdk.apkpatch.io.RafStream;
import com.tencent.yybsdk.apkpatch.report.CostTimer;
import com.tencent.yybsdk.apkpatch.report.CostTracker;
import com.tencent.yybsdk.apkpatch.report.PatchRecord;
import com.tencent.yybsdk.apkpatch.report.PatchRecordManager;
import com.tencent.yybsdk.apkpatch.report.ReportExecutor;
import com.tencent.yybsdk.apkpatch.store.progress.ProgressStore;
import com.tencent.yybsdk.apkpatch.util.FileUtil;
import com.tencent.yybsdk.apkpatch.util.PatchLog;
import com.tencent.yybsdk.apkpatch.util.space.StorageUtil;
import com.tencent.yybsdk.apkpatch.zip.ApkZipFile;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import support.ExceptionReporter;

public class ApkPatchTask implements Callable {
    /**
     * Built by initApkPatchInfo and holds the reader, the output stream, the old APK handles, the
     * executor and the current entry. It stays null until runPatch reaches initialisation, which
     * is why closeStreams, stopRunningWork and the paused branch of runPatch check it for null.
     */
    ApkPatchInfo patchInfo;
    /**
     * Set by pause and read by every loop and every catch block through isPausedOrCanceled. It is
     * volatile because pause is meant to be called while runPatch is still running.
     */
    private volatile boolean paused;
    /**
     * Set by cancel, and it stays set even if the task was already paused, so runPatch's finally
     * block takes the cancel branch, which comes before the pause branch.
     */
    private volatile boolean canceled;
    /**
     * Becomes true only in patchSucceed. After that, setPatchingTaskCount no longer changes the
     * record.
     */
    private boolean finished = false;
    /**
     * Holds the latest failure description. Helpers assign it either before or after patchFailed,
     * fillRecord copies it into the record, and notifyCallback passes it to the callback.
     */
    String errMsg = "";
    public final PatchTaskInfo taskInfo;
    /**
     * 0 means success and negative values are failure codes. runPatch's finally block sets 1 on
     * cancel and 2 on pause, and fillRecord maps every negative value to resultCode 3.
     */
    volatile int errorCode;
    /**
     * Holds the status that runPatch returns, plus the resume positions that loadLastPatchProgress
     * restores and saveProgress persists.
     */
    final PatchProgress progress;
    final PatchPaths paths;
    /**
     * A coarse marker of how far runPatch got (0 to 4, and 6 once the entry loop starts). It is
     * written into errMsg by runPatch's catch block and by checkPatchExists, so a failure report
     * shows the stage it came from.
     */
    private int proCode;
    final PatchCallback callback;
    final String logTag;
    /**
     * Persists progress across runs. runPatch loads from it at the start, saveProgress writes to
     * it, and it is cleared on success, on cancel and on failure.
     */
    private final ProgressStore taskStore;
    
    /**
     * Scratch buffer of 8196 bytes shared by every copy loop. readByteBuffer wraps the same array,
     * so each loop clears it and sets the limit to the bytes just read before writing.
     * closeStreams sets both to null, so the copy loops cannot run again on this object after
     * runPatch ends.
     */
    private byte[] readBuffer = new byte[8196];
    private ByteBuffer readByteBuffer = ByteBuffer.wrap(this.readBuffer);

    /**
     * Taken from PatchRecordManager by the task's record id. The constructor, initApkPatchInfo,
     * loadLastPatchProgress and fillRecord fill its fields, and fillRecord submits it.
     */
    public PatchRecord patchRecord = null;
    
    /**
     * Timers in category 2: 10006 creates the temp files, 10001 inflate, 10003 bspatch, 10004
     * deflate, 10005 writes the new APK. A separate total timer spans runPatch.
     */
    CostTracker costTracker = null;
            
    /**
     * Passed to each PatchAssembly that assembleOldData submits, so block results come back to
     * this task.
     */
    AssemblyListener assemblyListener = new TaskAssemblyListener(this);
    
    /**
     * 差量补丁发生回调函数
     */
    private BspatchListener bsdiffListener = new TaskBspatchListener(this);
    
    /**
     * Derives the log tag from the task id, builds progress and paths from the task's file paths,
     * and links this task's record to the patch input stream. No stream is opened here;
     * initApkPatchInfo does that.
     */
    public ApkPatchTask ( PatchTaskInfo task, PatchCallback callback, ProgressStore taskStore ) {
        this.taskInfo = task;
        this.callback = callback;
        this.taskStore = taskStore;
        this.logTag = "ApkPatchCallable ~ " + task.id;
        this.progress = new PatchProgress(task.oldApkPath, task.patchInputStream.getPatchPath(), task.newApkPath, task.algorithm);
        this.paths = new PatchPaths(task.oldApkPath, task.newApkPath);
        
        // The record is looked up rather than created, so it must already exist in
        // PatchRecordManager for task.recordId, or the next line fails.
        patchRecord = PatchRecordManager.getInstance().getRecord(task.recordId);
        patchRecord.oldApkPath = task.oldApkPath;
        patchRecord.newApkPath = task.newApkPath;
        
        if (task.patchInputStream != null) {
            patchRecord.patchPath = task.patchInputStream.getPatchPath();
            // The patch stream holds the same record object this task fills, so what the stream
            // writes into it shows up in the report.
            task.patchInputStream.record = patchRecord;
        }
        costTracker = new CostTracker();
    }
	
	void fillRecord(ApkPatchInfo info) {
        // Copies the timer values into the record, fills sizes that are still unset from the files
        // on disk, derives the result fields and submits the record. A timer that was never
        // started returns null and leaves its record field unchanged.
        CostTimer timerRecord = costTracker.getTotal(2);
        if (timerRecord != null) {
            patchRecord.startTime = timerRecord.getStartTime();
            patchRecord.endTime = timerRecord.getEndTime();
        }
        // 10006: 创建临时文件
        timerRecord = costTracker.getTimer(2, 10006);
        if(timerRecord != null){
            patchRecord.copyTempFileCost = timerRecord.getCost();
        }
        // 10001: inflate
        timerRecord = costTracker.getTimer(2, 10001);
        if (timerRecord != null) {
            patchRecord.inflateCost = timerRecord.getCost();
            patchRecord.inflateStartTime = timerRecord.getStartTime();
        }
        // 10003: bspatch
        timerRecord = costTracker.getTimer(2, 10003);
        if (timerRecord != null) {
            patchRecord.bspatchCost = timerRecord.getCost();
        }
        // Timer 10004 is the deflate stage, and it supplies both the deflate start time and the
        // deflate cost.
        timerRecord = costTracker.getTimer(2, 10004);
        if (timerRecord != null) {
            patchRecord.deflateStartTime = timerRecord.getStartTime();
            patchRecord.deflateCost = timerRecord.getCost();
        }
        // 10005: 写入新Apk
        timerRecord = costTracker.getTimer(2, 10005);
        if (timerRecord != null) {
            patchRecord.writeNewApkCost = timerRecord.getCost();
        }
        // If no finish time was set, it falls back to the end of the total timer.
        if (patchRecord.finishTime <= 0) {
            patchRecord.finishTime = patchRecord.endTime;
        }
        if (patchRecord.patchReadSize <= 0) {
            // If the read size was not filled in, it becomes the span of the patch stream,
            // endPosition minus startPosition.
            patchRecord.patchReadSize = taskInfo.patchInputStream.endPosition - taskInfo.patchInputStream.startPosition;
        }
        // successEntryCount minus one, so 10 completed entries are recorded as 9 patched entries,
        // and a count of 0 gives -1.
        patchRecord.patchedEntryCount = progress.successEntryCount - 1;
        patchRecord.entryCount = (info != null && info.header != null) ? info.header.entryCount : 0;
        try {
            patchRecord.extra = (info != null && info.header != null && info.header.extra != null) ? (new String(info.header.extra, "UTF-8")) : "";
        } catch (UnsupportedEncodingException e) {
            ExceptionReporter.report(e);
        }
        patchRecord.oldApkSize = new File(this.taskInfo.oldApkPath).length();
        // A size mismatch is only logged. The stored size is replaced from the file only when it
        // is zero or less.
        if (patchRecord.patchSize != new File(this.taskInfo.patchInputStream.getPatchPath()).length()) {
            PatchLog.error(logTag, "mPatchSize: " + patchRecord.patchSize + " " + new File(this.taskInfo.patchInputStream.getPatchPath()).length());
        }
        if(patchRecord.patchSize <= 0) {
            patchRecord.patchSize = new File(this.taskInfo.patchInputStream.getPatchPath()).length();
        }
        if (patchRecord.newApkSize <= 0) {
            patchRecord.newApkSize = new File(this.taskInfo.newApkPath).length();
        }
        patchRecord.errorCode = errorCode;
        // Any negative code becomes result 3, while 0 for success, 1 for cancel and 2 for pause
        // pass through unchanged. For example, -28 is recorded as 3.
        patchRecord.resultCode = errorCode < 0 ? 3 : errorCode;
        patchRecord.errorMessage = errMsg != null ? errMsg : "";
        PatchLog.info(logTag, patchRecord.toString());
        PatchRecordManager.getInstance().submit(patchRecord);
    }
    
    /**
     * 将目录条目从原始Entry复制到新Entry
     * 
     * @return 返回true表示成功，返回false表示失败
     */
    private boolean mergeDirEntry(String fileName) {
        // A directory entry has no body, so only the local header is written, plus the data
        // descriptor when general-purpose flag bit 3 (value 8) says one follows, as in the ZIP
        // format.
        try {
            // write file header
            patchInfo.outputStream.writeHeader(patchInfo.entry64.localHeader);
            
            if ((patchInfo.entry64.localHeader.flags & 8) == 8) {
                // write data descriptor
                patchInfo.outputStream.writeDataDescriptor(patchInfo.entry64.dataDescriptor);
            }
            return true;
        
        } catch (Exception e) {
            // stopRunningWork closes the streams under a running copy, so an exception while
            // stopping is a stop, not a failure, and returns false without setting a code.
            if (isPausedOrCanceled()) {
                return false;
            }
            errMsg = "mergeDirEntry failed, fileName = "
                    + fileName + " ," +  PatchLog.stackTraceOf(e);
            patchFailed(-27);
            ExceptionReporter.report(e);
        }
        return false;
    }
    
    /**
     * 写入单个条目的文件头，并在合成Apk中为条目数据预留空间
     * 
     * @return 返回true表示成功，返回false表示失败
     */
    private boolean mergeEntryFromPatch(String fileName) {
        // Type 3 entry: writes the header, then skips over the compressed body size in the output
        // so the body can be written at that spot later, then writes the descriptor. The entry's
        // bytes are laid out in place without copying anything.
        try {
            patchInfo.outputStream.writeHeader(patchInfo.entry64.localHeader); // write file header
            boolean hasDataDescriptor = (patchInfo.entry64.localHeader.flags & 8) == 8;
            // When flag bit 3 is set, ZIP keeps the real sizes in the data descriptor rather than
            // the local header, so the descriptor's compressedSize is the one used to size the
            // gap.
            int entryCompressedDataSize = hasDataDescriptor ? patchInfo.entry64.dataDescriptor.compressedSize :
                    patchInfo.entry64.localHeader.compressedSize;
            patchInfo.outputStream.skipBytes( entryCompressedDataSize ); // reserve file body
            if (hasDataDescriptor) {
                patchInfo.outputStream.writeDataDescriptor(patchInfo.entry64.dataDescriptor); // write data descriptor
            }
            return true;
            
        } catch (Exception e) {
            if (!isPausedOrCanceled()) {
                ExceptionReporter.report(e);
                errMsg = "mergeEntryFromPatch failed, innerErrorCode = "
                        + " fileName = " + fileName + " ," + PatchLog.stackTraceOf(e);
                patchFailed(-44);
            }
        }
        return false;
    }
    
    private boolean mergeEntryFromPatchV64(String fileName) {
        // Type 1 entry: the compressed body comes straight from the patch stream. It is copied in
        // chunks of at most 8196 bytes until the compressed size is used up; a 20000-byte body
        // goes as 8196, 8196 and 3608.
        try {
            patchInfo.outputStream.writeHeader(patchInfo.entry64.localHeader); // write file header
            boolean hasDataDescriptor = (patchInfo.entry64.localHeader.flags & 8) == 8;
            int entryCompressedDataSize = hasDataDescriptor ? patchInfo.entry64.dataDescriptor.compressedSize :
                    patchInfo.entry64.localHeader.compressedSize;
            int leftBytes = entryCompressedDataSize;
            while (leftBytes > 0) {
                int readLimit = leftBytes > readBuffer.length ? readBuffer.length : leftBytes;
                int bytesRead = patchInfo.reader.read(readBuffer, 0, readLimit);
                readByteBuffer.clear();
                readByteBuffer.limit(bytesRead);
                patchInfo.outputStream.write(readByteBuffer); // write file body
                leftBytes -= bytesRead;
            }
            if (hasDataDescriptor) {
                patchInfo.outputStream.writeDataDescriptor(patchInfo.entry64.dataDescriptor); // write data descriptor
            }
            return true;

        } catch (Exception e) {
            if (isPausedOrCanceled()) {
                return false;
            }
            ExceptionReporter.report(e);
            errMsg = "mergeEntryFromPatch failed, innerErrorCode = "
                    + " fileName = " + fileName + " ," + PatchLog.stackTraceOf(e);
            patchFailed(-28);
        }
        return false;
    }


    /**
     * 将单个条目的数据，从旧Apk中写入合成Apk中
     * 
     * @return 返回true表示成功，返回false表示失败
     */
    private boolean mergeEntryFromOldApkV64(String fileName) {
        // Type 2 entry: the body comes from the old APK. The RafStream is positioned at the
        // entry's old data offset and capped at its length, so the copy loop ends when read
        // returns zero or less at the cap.
        try {
            patchInfo.outputStream.writeHeader(patchInfo.entry64.localHeader); // write file header
            patchInfo.oldApkStream.seek(patchInfo.entry64.oldDataOffset); // get old apk entry data
            patchInfo.oldApkStream.setLimit(patchInfo.entry64.oldDataLength);

            int b = 0;
            // The loop has no byte counter of its own; it relies on setLimit above to stop at the
            // end of the entry.
            while ((b = patchInfo.oldApkStream.read(readBuffer)) > 0) {
                readByteBuffer.clear();
                readByteBuffer.limit(b);
                patchInfo.outputStream.write(readByteBuffer); // write file body
            }
            if ((patchInfo.entry64.localHeader.flags & 8) == 8) {
                patchInfo.outputStream.writeDataDescriptor(patchInfo.entry64.dataDescriptor); // write data descriptor
            }
            return true;
        } catch (Exception e) {
            if (isPausedOrCanceled()) {
                return false;
            }
            patchFailed(-34);
            errMsg = "mergeEntryFromOldApkV64 failed, innerErrorCode = fileName = "
                    + fileName + " ," + PatchLog.stackTraceOf(e);
        }
        return false;
    }

    private void patchFailed(int code) {
        // The log is skipped while stopping, but errorCode and status 8 are still written.
        // runPatch's pause and cancel branches overwrite both afterwards.
        if (!isPausedOrCanceled()) {
            PatchLog.debug(logTag, "patchFailed errCode = " + code + " errMsg = " + errMsg);
        }
        errorCode = code;
        setStatus(8);// patch failed
    }

    final void reportFailure() {
        // Used where errorCode is already nonzero by the time it is checked. It keeps that code
        // and only sets status 8.
        if (!isPausedOrCanceled()) {
            PatchLog.debug(logTag, "patchFailed errCode = " + errorCode + " errMsg = " + errMsg);
        }
        setStatus(8);// patch failed
    }

    private boolean mergeEntryFromOldApkV2(String fileName) {
        // step records how far the copy got, for errMsg: -1 header, -2 length lookup, -3 offset
        // lookup, -4 seek, -5 read, -6 write. An entry with zero length writes no body.
        int step = -1;
        try {
            patchInfo.outputStream.writeHeader(patchInfo.entryV2.localHeader); // write file header
            
            step = -2;
            int leftBytes = patchInfo.oldApk.getEntryDataLength(fileName);
            if (leftBytes > 0) {
                step = -3;
                int offset = patchInfo.oldApk.getEntryDataOffset(fileName);

                step = -4;
                patchInfo.oldApk.raf.seek(offset);
                while (leftBytes > 0) {
                    int readLimit = leftBytes > readBuffer.length ? readBuffer.length : leftBytes;
                    step = -5;
                    int bytesRead = patchInfo.oldApk.raf.read(readBuffer, 0, readLimit);
                    if (bytesRead > 0) {
                        readByteBuffer.clear();
                        readByteBuffer.limit(bytesRead);
                        step = -6;
                        patchInfo.outputStream.write(readByteBuffer); // write file body
                        leftBytes -= bytesRead;
                    }
                }
            }
            if ((patchInfo.entryV2.localHeader.flags & 8) == 8) {
                patchInfo.outputStream.writeDataDescriptor(patchInfo.entryV2.dataDescriptor); // write data descriptor
            }
            return true;

        } catch (Exception e) {
            ExceptionReporter.report(e);
            // A FileNotFoundException whose message names base.apk becomes -40, and any other
            // failure -34. This method does not check for pause, so a stop during the copy is
            // recorded as a failure until runPatch's finally block overwrites it.
            if (e instanceof FileNotFoundException && e.getMessage().contains("base.apk")) {
                patchFailed(-40);
            } else {
                patchFailed(-34);
            }
            errMsg = "mergeEntryFromOldApkV2 failed, innerErrorCode = "
                    + step + " fileName = " + fileName + " ," + PatchLog.stackTraceOf(e);
        }
        return false;
    }

    /**
     * 将目录条目写入合成Apk中
     * 
     * @return 返回true表示成功，返回false表示失败
     */
    private boolean mergeDirEntryFromOld(String fileName) {
        // Directory entry for algorithm 32. Unlike the other helpers it does not call patchFailed;
        // patchV2Loop sets -27 when it returns false.
        try {
            patchInfo.outputStream.writeHeader(patchInfo.entryV2.localHeader); // write file header
            if ((patchInfo.entryV2.localHeader.flags & 8) == 8) {
                patchInfo.outputStream.writeDataDescriptor(patchInfo.entryV2.dataDescriptor); // write data descriptor
            }

            return true;
         
        } catch (Exception e) {
            ExceptionReporter.report(e);
            errMsg = "mergeDirEntry failed, fileName = " + fileName + " ,"
                    + PatchLog.stackTraceOf(e);
            return false;
        }
    }
    
    /**
     * 标记差量合成成功
     */
    private void patchSucceed() {
        // Status 7 is the signal runPatch's finally block uses to drop the saved progress instead
        // of deleting files.
        finished = true;
        errorCode = 0;
        setStatus(7);// patch success
    }

    /**
     * 将单个条目的数据，从补丁包中写入合成Apk中
     *
     * @return 返回true表示成功，返回false表示失败
     */
    private boolean mergeEntryFromPatchV2(String fileName) {
        // innerErrorCode marks the step that failed: -1 header, -2 first read, -3 write, -4 any
        // later read. The loop also ends when the task is stopped, and it still returns true;
        // patchV2Loop then sees the stop and returns before recording the entry as done.
        int innerErrorCode = -1;
        try {
            patchInfo.outputStream.writeHeader(patchInfo.entryV2.localHeader);// write file header
            innerErrorCode = -2;
            int b = 0;
            while (!isPausedOrCanceled() && (b = patchInfo.reader.readEntryData(readBuffer, 0, readBuffer.length)) > 0) {
                readByteBuffer.clear();
                readByteBuffer.limit(b);

                innerErrorCode = -3;
                patchInfo.outputStream.write(readByteBuffer); // write file body

                innerErrorCode = -4;
            }

            if ((patchInfo.entryV2.localHeader.flags & 8) == 8) {
                patchInfo.outputStream.writeDataDescriptor(patchInfo.entryV2.dataDescriptor); // write data descriptor
            }
            return true;
        } catch (Exception e) {
            ExceptionReporter.report(e);
            // An EOFException means the patch stream ended inside an entry, so the message gives
            // the stream's total size instead of a stack trace.
            if (e instanceof EOFException) {
                errMsg = "mergeEntryFromPatch EOF," + "fileName = " + fileName
                        + ",totalPatchSize=" + taskInfo.patchInputStream.totalSize;
            } else {
                errMsg = "mergeEntryFromPatch failed, innerErrorCode = "
                        + innerErrorCode + " fileName = " + fileName + " ,"
                        + PatchLog.stackTraceOf(e);
            }
            patchFailed(-28);
        }
        return false;
    }
    
    /**
     * 逐个条目合成新Apk（包括目录和文件），全部条目处理完后合并中央目录并完成合成。
     */
    private void patchV2Loop() {
        // Reads entries until nextEntryV2 returns null, which means every entry is written. Then
        // it copies the central directory and end record and renames the file. Each entry is
        // handled by its data type, its position is recorded in memory, and progress is persisted
        // at each quarter of entryCount.
        proCode = 6;
        while (!isPausedOrCanceled()) {
            long ts1 = System.currentTimeMillis();
            try {
                // 获取下一个Entry
                patchInfo.entryV2 = patchInfo.reader.nextEntryV2();
            } catch (Exception e) {
                ExceptionReporter.report(e);
                patchFailed(-15);
                break;
            }
            // A null entry is the only way this loop finishes successfully. If either final step
            // fails, it has already set a failure code.
            if (patchInfo.entryV2 == null) {
                if (mergeCdfhAndEocdNew() && finishMerge()) {
                    PatchLog.info(logTag, "patch succeed");
                    patchSucceed();
                }
                break;
            }

            String entryFileName = "";
            try {
                entryFileName = new String(patchInfo.entryV2.localHeader.fileName, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                ExceptionReporter.report(e1);
            }

            // Resume path: an entry whose index does not exceed the saved successEntryCount was
            // written in an earlier run. Its patch data is skipped, and at the last completed
            // index the output seeks to the saved position.
            if (progress != null && progress.successEntryCount > 0 && patchInfo.reader.getEntryIndex() <= progress.successEntryCount) {
                // 已经处理过了，于是直接忽略
                if (!skipLastPatchEntryV2()) {
                    return;
                }
                continue;
            }

            // 按文件数据类型处理
            switch (patchInfo.entryV2.dataType) {
            case 0:
                // Type 0 directory, type 1 body in the patch, type 2 body from the old APK. Any
                // other type is reported as -31 with the reader position to help locate it.
                if (!mergeDirEntryFromOld(entryFileName)) {
                    patchFailed(-27);
                    return;
                }
                break;
            case 1: {
                if (!mergeEntryFromPatchV2(entryFileName)) {
                    return;
                }
                break;
            }
            case 2: {
                if (!mergeEntryFromOldApkV2(entryFileName)) {
                    return;
                }
                break;
            }
            default:
                errMsg = "Unsupport fileDataType: " + patchInfo.entryV2.dataType + " DataSize: " 
                        + patchInfo.entryV2.dataSize + " HeaderSize: " 
                        + patchInfo.entryV2.getHeaderSize() + " curPosition:" 
                        + patchInfo.reader.getPosition() + " " + entryFileName;
                patchFailed(-31);
                return;
            }

            // Checked before saveProgressInfo, so an entry cut short by a pause is not counted and
            // is written again in full on resume.
            if (isPausedOrCanceled()) {
                return;
            }
            
            saveProgressInfo();
            // With entryCount 100 the divisor is 25, so progress is posted and saved after entries
            // 25, 50 and 75. The last entry is excluded because the finish path handles it.
            if (patchInfo.reader.getEntryIndex() != patchInfo.header.entryCount
                    && patchInfo.reader.getEntryIndex()
                            % (patchInfo.header.entryCount / 4) == 0) {
                postProgressTask();

                // 1/4、1/2、3/4任务进行保存进度
                saveProgress();
                PatchLog.debug(logTag, "Log when patch 1/4,cost:" + (System.currentTimeMillis() - ts1) + "ms");
            }
        }
    }

    /**
     * 开始bsdiff差量合成：
     * - 组装旧数据（inflate）并等待完成；
     * - 执行bspatch；
     * - 逐个条目写入新Apk，等待deflate完成后完成合成。
     */
    private boolean patchBsdiffV2() {
        // Bsdiff flow: read the block records, assemble old data on the executor and wait, read
        // the diff length, run or skip bspatch by stage, write every entry and the central
        // directory, wait for the executor again, then rename. runPatch ignores the boolean
        // result; the outcome travels in status and errorCode.
        PatchLog.debug(logTag, "begin to patchMergeBsdiffV2()");
        try {
            // 读取bsdiff记录
            patchInfo.bsdiffRecords = patchInfo.reader.readBsdiffRecords();
        } catch (IOException e) {
            ExceptionReporter.report(e);
            errorCode = -41;
            errMsg = "get bsdiffRecord error" + e.getClass().getName() + " "
                    + PatchLog.stackTraceOf(e);
            patchFailed(errorCode);
            return false;
        }

        // One executor sized to the header's blockCount serves both waits in this method. It is
        // reset to the same count before the bspatch stage.
        patchInfo.executor = new AssemblyExecutor(patchInfo.header.blockCount);

        costTracker.startTimer(2, 10001);
        PatchLog.debug("cost analysis", "inflate begin,time = " + costTracker.getTimer(2, 10001).getStartTime());
        // The compress records follow the bsdiff records in the patch stream, so they can only be
        // read after the assembly tasks have been submitted.
        if (assembleOldData()) {

            // Receive compress info
            try {
                patchInfo.compressRecords = patchInfo.reader.readCompressRecords();
            } catch (IOException e) {
                ExceptionReporter.report(e);
                errorCode = -53;
                errMsg = "get compressRecord error" + e.getClass().getName()
                        + " " + PatchLog.stackTraceOf(e);
                patchFailed(errorCode);
                return false;
            }

            try {
                // Wait patch assembly.
                if (patchInfo.executor != null) {
                    // waitMode "0" waits at most 300 seconds and fails with -58 on timeout; any
                    // other mode joins without a limit.
                    if (patchRecord.waitMode.equals("0")) {
                        if (!patchInfo.executor.awaitTasks(
                                300L,
                                TimeUnit.SECONDS)) {
                            patchFailed(-58);
                            return false;
                        }
                    } else {
                        patchInfo.executor
                                .join();
                    }
                    if (isPausedOrCanceled()) {
                        return true;
                    }
                    // errorCode can become nonzero while waiting, through the assembly listener,
                    // so it is checked again here before going on.
                    if (errorCode != 0) {
                        reportFailure();
                        return false;
                    }

                    // The block records are not used after assembly, so they are released before
                    // bspatch runs.
                    patchInfo.bsdiffRecords.clear();
                    patchInfo.ioPool.onInflateFinished();
                }
            } catch (InterruptedException e) {
                ExceptionReporter.report(e);
                errMsg = "wait for inflateTaskExecutor error" + e.getClass().getName() + " " + PatchLog.stackTraceOf(e);
                patchFailed(-54);
                return false;
            }
            // The inflate timer covers both submitting the blocks and waiting for them.
            costTracker.stopTimer(2, 10001);
            PatchLog.debug("cost analysis", "inflate done,cost = " + costTracker.getTimer(2, 10001).getCost());
            // Begin bspatch
            int diffFileLen = 0;
            try {
                // The length of the diff data in the gzip stream. The stage-2 and stage-3 resume
                // paths skip exactly this many bytes to reach the entry data.
                diffFileLen = patchInfo.reader.readInt();
                if (diffFileLen < 0) {
                    errMsg = "diffFileLen < 0";
                    patchFailed(-1);
                    return false;
                }
                patchRecord.diffFileLength = diffFileLen;
                
            } catch (IOException e) {
                ExceptionReporter.report(e);
                errMsg = "read diffFileLen error";
                patchFailed(-1);
                return false;
            }

            costTracker.startTimer(2, 10003);

            // Stage values come from loadLastPatchProgress: below 2, bspatch still has to run; 2
            // means bspatch is done; 3 means bspatch and deflate are both done.
            if (progress.stage < 2) {
                patchInfo.executor.reset(patchInfo.header.blockCount);
                
                try {
                    // Begin patch.
                    patchInfo.bspatch = new Bspatch();
                    // Patches the old entry file into the new entry file. It reads the diff from
                    // the gzip stream, takes cumulative compressed offsets from computeOffsets,
                    // and reports blocks through bsdiffListener. progress carries any diff
                    // position restored for stage 1.
                    patchInfo.bspatch.patch(paths.getOldEntryFilePath(), paths.getNewEntryFilePath(),
                            patchInfo.gzipStream, computeOffsets(patchInfo.compressRecords), this.bsdiffListener, this.progress);
                    if (isPausedOrCanceled()) {
                        return true;
                    }

                } catch (Exception e) {
                    if (isPausedOrCanceled()) {
                        PatchLog.debug(logTag, "bspatch exit because of pause");
                        return false;
                    } else {
                        ExceptionReporter.report(e);
                        errMsg = "BspatchError:" + e.getClass().getName() + " " + PatchLog.stackTraceOf(e);
                        patchFailed( -47);
                        return false;
                    }
                }

            } else if(progress.stage == 2) {
                try {
                    patchInfo.executor.reset(patchInfo.header.blockCount);
                    patchInfo.gzipStream.skip(diffFileLen);
                    // Replays the callback for the last block, index blockCount - 1 (7 when there
                    // are 8 blocks), so work that follows bspatch still runs on resume.
                    this.bsdiffListener.onBlockPatched(patchInfo.header.blockCount - 1);
                    PatchLog.debug(logTag, "bspatch has been done,skip it");
                } catch (IOException e) {
                    errMsg = "skip bspatch error";
                    patchFailed(-1);
                    ExceptionReporter.report(e);
                    return false;
                }
            } else if(progress.stage == 3) {
                // bspatch与deflate阶段均已完成，跳过
                try {
                    PatchLog.debug(logTag, "bspatch has been done,skip it");
                    patchInfo.gzipStream.skip(diffFileLen);
                    PatchLog.debug(logTag, "deflate has been done,skip it");
                } catch (IOException e) {
                    errMsg = "skip deflate error";
                    patchFailed(-1);
                    ExceptionReporter.report(e);
                    return false;                    
                }
            }
            // Callbacks during bspatch may have set errorCode. Entries are written only when it is
            // still 0; otherwise the method falls through and returns false.
            if (errorCode == 0) {

                try {
                    patchInfo.oldApkStream = new RafStream(taskInfo.oldApkPath);
                } catch (IOException e) {
                    ExceptionReporter.report(e);
                    errMsg = "new oldApk RafStream failed "
                            + e.getClass().getName() + " " + PatchLog.stackTraceOf(e);
                    // If the old APK cannot be opened and the message names base.apk with "open
                    // failed", the code is -40, the same code the other helpers use for that case;
                    // otherwise it is -45.
                    if (e.getMessage() != null
                            && e.getMessage().contains("base.apk")
                            && e.getMessage().contains("open failed")) {
                        errorCode = -40;
                    } else {
                        errorCode = -45;
                    }
                    patchFailed(errorCode);
                    return false;
                }

                costTracker.startTimer(2, 10005);

                // This loop counts to the header's entryCount instead of waiting for a null entry
                // as patchV2Loop does, so the stream must hold exactly that many entries before
                // the central directory.
                for (int i = 0; i < patchInfo.header.entryCount; i++) {
                    if (isPausedOrCanceled()) {
                        return false;
                    }
                    try {
                        // 获取下一个Entry
                        patchInfo.entry64 = patchInfo.reader
                                .nextEntry64();
                    } catch (Exception e) {
                        errMsg = "getNextEntry64() failed " + e.getClass().getName() + " " + PatchLog.stackTraceOf(e);
                        patchFailed(-15);
                        ExceptionReporter.report(e);
                        return false;
                    }

                    String entryFileName = "";
                    try {
                        entryFileName = new String(patchInfo.entry64.localHeader.fileName, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        ExceptionReporter.report(e1);
                        errMsg = "UnsupportedEncodingException when get entryFileName";
                        patchFailed(-1);
                        return false;
                    }

                    // 按文件数据类型处理
                    switch (patchInfo.entry64.dataType) {
                        case 1: {
                            if (!mergeEntryFromPatchV64(entryFileName)) {
                                return false;
                            }
                            break;
                        }
                        case 2: {
                            if (!mergeEntryFromOldApkV64(entryFileName)) {
                                return false;
                            }
                            break;
                        }
                        case 3: {
                            if (!mergeEntryFromPatch(entryFileName)) {
                                return false;
                            }
                            break;
                        }
                        case 0: {
                            if (!mergeDirEntry(entryFileName)) {
                                return false;
                            }
                            break;
                        }
                        default:
                            errMsg = "Unsupport fileDataType: " + patchInfo.entry64.dataType + ",entryFileName=" + entryFileName;
                            patchFailed(-31);
                            return false;
                    }
                }
                
                // Everything left in the patch stream after the entries is the central directory
                // and end record, copied as-is.
                if (!mergeCdfhAndEocd64()) {
                    return false;
                }

                costTracker.stopTimer(2, 10005);
                PatchLog.debug(logTag, "finish to write new apk except deflated file , cost:" 
                        +costTracker.getTimer(2, 10005).getCost());

                try {
                    // Wait patch assembly.
                    if (patchInfo.executor != null) {
                        // Same wait as after assembly, but with a 500-second limit. It has to end
                        // before the file is renamed, because reserved type-3 gaps may still be
                        // filling in.
                        if (patchRecord.waitMode.equals("0")) {
                            if (!patchInfo.executor.awaitTasks(
                                    500L,
                                    TimeUnit.SECONDS)) {
                                patchFailed(-58);
                                return false;
                            }
                        } else {
                            patchInfo.executor
                                    .join();
                        }
                    }
                    if (isPausedOrCanceled()) {
                        return false;
                    }
                    if (errorCode != 0) {
                        reportFailure();
                        return false;
                    }

                    patchInfo.ioPool.onDeflateFinished();
                } catch (InterruptedException e1) {
                    errMsg = "deflateTaskExecutor.join() error:" + e1.getClass().getName() + " " + PatchLog.stackTraceOf(e1);
                    patchFailed( -1);
                    ExceptionReporter.report(e1);
                    return false;
                }

                // After a successful rename, the old and new entry temp files are deleted here. A
                // failed rename leaves the cleanup to runPatch's failure branch.
                if (finishMerge()) {
                    patchSucceed();
                    PatchLog.info(logTag, "patch succeed");
                    deleteTempFiles();
                    return true;
                }
            }
        }
        return false;
    }

    private void postProgressTask() {
        // Hands a ProgressReportTask for this task to the shared ReportExecutor, so progress
        // reporting does not block the patch loop.
        ProgressReportTask progressTask = new ProgressReportTask(this);
        ReportExecutor.getInstance().post(progressTask);
    }

    private boolean loadLastPatchProgress() {
        // Restores saved progress only when the files it depends on are still on disk. Otherwise
        // it deletes the temp files and returns false, and runPatch then clears the stored record.
        // An algorithm other than 32 or 64 never resumes.
        boolean isSuccess = false;
        // 如果上次差量过程中保存过进度，则加载之
        PatchProgress last = taskStore.load(this.taskInfo);
        if (last != null) {
            if (last.algorithm == 32) {
                if (last.successEntryCount > 0) {
                    File newApkFile = new File(paths.getMergingApkPath());
                    File oldApkFile = new File(this.taskInfo.oldApkPath);
                    // For algorithm 32 the old APK must be non-empty and the merging file at least
                    // as long as the saved position; a position of 5000 needs a merging file of
                    // 5000 bytes or more.
                    if (oldApkFile.exists()
                            && oldApkFile.length() > 0
                            && newApkFile.exists() && newApkFile.length() >= last.successFilePosition) {

                        progress.successEntryCount = last.successEntryCount;
                        progress.successFilePosition = last.successFilePosition;
                        progress.status = last.status;

                        // resumedEntryCount uses the same minus-one convention as
                        // patchedEntryCount in fillRecord.
                        patchRecord.resumedEntryCount = progress.successEntryCount - 1;
                        PatchLog.debug(logTag, "loadLastPatchProgress success");
                        isSuccess = true;
                    } else {
                        PatchLog.warn(logTag,
                                "last newApkFile.exists:" + newApkFile.exists()
                                        + " length:" + newApkFile.length()
                                        + " oldApkFile.exists:" + oldApkFile.exists()
                                        + " length:" + oldApkFile.length());
                    }
                }
            } else if (last.algorithm == 64) {
                isSuccess = true;
                // Stage 0 keeps the stage at 0 but restores assembledCount, so assembleOldData
                // submits only the blocks after it. This requires the old entry file, which
                // already holds the finished blocks.
                if (last.stage == 0) {
                    File tempApkZipFile = new File(paths.getOldEntryFilePath());
                    if (tempApkZipFile.exists()) {
                        progress.assembledCount = last.assembledCount;
                    } else {
                        PatchLog.debug(logTag,
                                "load progress info failed,oldEntryFile is not existed");
                        isSuccess = false;
                    }
                } else if (last.stage == 1) {
                    File tempApkZipFile = new File(paths.getOldEntryFilePath());
                    if (tempApkZipFile.exists()) {
                        // Stage 1 needs the old entry file. The diff position fields are restored
                        // only if the new entry file exists, so Bspatch starts over when it is
                        // missing.
                        progress.stage = last.stage;
                        File tempDiffFile = new File(paths.getNewEntryFilePath());
                        if (tempDiffFile.exists()) {
                            progress.diffOffset = last.diffOffset;
                            progress.diffLength = last.diffLength;
                            progress.diffIndex = last.diffIndex;
                            progress.mergeOffset = last.mergeOffset;
                        }
                    } else {
                        PatchLog.debug(logTag,
                                "load progress info failed,oldEntryFile is not existed");
                        isSuccess = false;
                    }
                } else if (last.stage == 2){
                    File tempDiffFile = new File(paths.getNewEntryFilePath());
                    if (tempDiffFile.exists()) {
                        progress.stage = last.stage;
                        File tempApkMergingFile = new File(paths.getMergingApkPath());
                        if (tempApkMergingFile.exists()) {
                            progress.mergeOffset = last.mergeOffset;
                        }
                    } else {
                        PatchLog.debug(logTag, "load progress info failed,newEntryFile is not existed");
                        isSuccess = false;
                    }
                } else if (last.stage == 3) {
                    File tempApkMergingFile = new File(paths.getMergingApkPath());
                    if (tempApkMergingFile.exists()) {
                        progress.stage = last.stage;
                    } else {
                        PatchLog.debug(logTag, "load progress info failed,newApkMergingFile is not existed");
                        isSuccess = false;
                    }
                }
                // A stage value outside 0 to 3 leaves isSuccess true with nothing restored.
                if (isSuccess) {
                    PatchLog.debug(logTag, "loadLastPatchProgress success,taskInfo:" + progress);
                }
            }

        } else {
            PatchLog.debug(logTag, "no last patch progress info");
        }
        
        if (!isSuccess) {
            deleteTempFiles();
        } else {
            patchRecord.resumed = 1;
        }
        return isSuccess;
    }
    
    private void clearLastProgress() {
        taskStore.remove(this.taskInfo);
    }

    /**
     * Writes the stored progress first and flushes the output only when the store accepts it. It
     * returns false when any part is missing or the store declines. A throw becomes failure -57.
     */
    final synchronized boolean saveProgress() {
        try {
            if (taskStore != null && progress != null
                    && patchInfo != null && patchInfo.outputStream != null && taskStore.save(progress)) {

                if (patchInfo != null && patchInfo.outputStream != null) {
                    patchInfo.outputStream.flush(); // flush buffer to file
                }
                if (progress.algorithm == 32) {

                    PatchLog.debug(logTag, "savePatchProgress success, algorithm=" + progress.algorithm
                            + " successEntryCount:" + progress.successEntryCount
                            + " successFilePosition:" + progress.successFilePosition);
                }
                return true;
            }
        } catch (Throwable e) {
            ExceptionReporter.report(e);
            errMsg = "savePatchProgress failed" + e.getClass().getName() + ": " + PatchLog.stackTraceOf(e);
            patchFailed(-57);
        }
        return false;
    }

    private boolean isEnoughFreeSpace() {
        // Compares free space at the target path with the space still needed. A file that does not
        // exist yet counts as 0 bytes, and an algorithm other than 32 or 64 always passes.
        long oldApkSize = new File(taskInfo.oldApkPath).length();
        if (taskInfo.algorithm == 32) {
            long newApkSize = new File(paths.getMergingApkPath()).length();
            // For algorithm 32, with a 100 MB old APK and a 40 MB merging file already written,
            // more than 110 MB must be free.
            return  StorageUtil.getAvailableBytes(
                    taskInfo.newApkPath) > (oldApkSize * 1.5f - newApkSize);
        } else if(taskInfo.algorithm == 64) {
            long tempApkSize = new File(paths.getMergingApkPath()).length();
            long tempApkZipFileSize = new File(paths.getOldEntryFilePath()).length();
            long tempDiffFileSize = new File(paths.getNewEntryFilePath()).length();
          // For algorithm 64, three times the old APK size minus the temp files already on disk: a
          // 100 MB APK with nothing written yet needs more than 300 MB.
          return StorageUtil.getAvailableBytes(
                  taskInfo.newApkPath) > (oldApkSize * 3f
                   - tempApkSize
                       - tempApkZipFileSize
                      - tempDiffFileSize);
        }
        return true;
    }

    private boolean initApkPatchInfo() {
        // Opens the patch stream, reads and records the header and flag, opens the old APK or
        // creates the temp files for the header's algorithm, and opens the output on the merging
        // path. Each failure sets its own code and returns false, and initialized is set only when
        // every step succeeds.
        patchInfo = new ApkPatchInfo();
        if (taskInfo.algorithm == 32 || taskInfo.algorithm == 64) {
            try {
                // The patch stream is gzip-compressed. PatchGzipStream wraps the 8 KB-buffered
                // GZIPInputStream, and the PatchReader parses headers, entries and records from
                // it.
                patchInfo.gzipStream = new PatchGzipStream(
                        new GZIPInputStream(taskInfo.patchInputStream, 8 * 1024)
                        );
                patchInfo.reader = new PatchReader( patchInfo.gzipStream );

            } catch (IOException e) {
                ExceptionReporter.report(e);
                errMsg = "makeGzipIs falied:" + e.getClass().getName() + " "
                        + PatchLog.stackTraceOf(e);
                patchFailed(-37);
                return false;
            }

        }
        try {
            patchInfo.header = patchInfo.reader
                    .readFileHeader();
            // From here on the header's algorithm, not the task's, decides the path; runPatch
            // dispatches on patchInfo.header.algorithm.
            patchRecord.algorithm = patchInfo.header.algorithm;
            patchRecord.blockCount = patchInfo.header.blockCount;
            patchRecord.oldEntryFileSize = patchInfo.header.oldEntryFileSize;
        } catch (IOException e) {
            ExceptionReporter.report(e);
            errMsg = "getPatchFileHeader() falied:" + e.getClass().getName() + " "
                    + PatchLog.stackTraceOf(e);
            patchFailed(-5);
            return false;
        }

        if (patchRecord.algorithm == 32 || patchRecord.algorithm == 64) {
            try {
                patchInfo.flag = patchInfo.reader
                        .readPatchFlag();
            } catch (IOException e) {
                ExceptionReporter.report(e);
                errMsg = "getPatchFlag() falied:" + e.getClass().getName() + " "
                        + PatchLog.stackTraceOf(e);
                patchFailed(-33);
                return false;
            }
        }

        if (patchInfo.header.algorithm == 32) {
            try {
                patchInfo.oldApk = new ApkZipFile(
                        taskInfo.oldApkPath);

            } catch (Throwable e) {
                ExceptionReporter.report(e);
                errMsg = "failed to decode oldApk: " + e.getClass().getName()
                        + " " + PatchLog.stackTraceOf(e);
                // An old APK that cannot be opened, named base.apk, gets the dedicated -40; any
                // other decode failure is -4.
                if (e.getMessage() != null
                        && e.getMessage().contains("base.apk")
                        && e.getMessage().contains("open failed")) {
                    // 旧Apk打开失败
                    patchFailed(-40);
                    return false;
                }
                patchFailed(-4);
                return false;
            }
            
        }
        
        if (patchInfo.header.algorithm == 64) {
            costTracker.startTimer(2, 10006);
            try {
                // Pre-creates the merging file at the final APK size, so that type-3 gaps and
                // later writes by offset land inside the file. The old entry file is created only
                // before stage 1; a resume at stage 1 or later keeps the data already there.
                FileUtil.createFile(paths.getMergingApkPath(),
                        patchInfo.header.newApkSize);
                if (progress.stage < 1) {
                    FileUtil.createFile(paths.getOldEntryFilePath(),
                            patchInfo.header.oldEntryFileSize);
                }
            } catch (IOException e) {
                patchFailed( -55);
                errMsg = "failed to create temp file: " + e.getClass().getName() + " " + PatchLog.stackTraceOf(e);
                return false;
            }
            costTracker.stopTimer(2, 10006);
        }
        
        if (patchInfo.header.algorithm == 64) {
            try {
                // IOPool is built from the temp paths. A FileNotFoundException that names base.apk
                // is classed as -40, like the other old-APK open failures.
                patchInfo.ioPool = new IOPool(paths);
            } catch (Throwable e) {
                ExceptionReporter.report(e);
                if (e instanceof FileNotFoundException && e.getMessage().contains("base.apk")) {
                    patchFailed(-40);
                } else {
                    errMsg = "failed to new IOPool: " + e.getClass().getName() + " " + PatchLog.stackTraceOf(e);
                    patchFailed(-56);
                }
                
                return false;
            }
        }
        
        try {
            // The output always writes to the merging path, never to the final path; finishMerge
            // renames it at the end.
            patchInfo.outputStream = new ApkOutputStream(paths.getMergingApkPath());
        } catch (FileNotFoundException e) {
            ExceptionReporter.report(e);
            errMsg = "new ApkOutputStream(mergingApkPath) falied, mergingApkPath = "
                    + paths.getMergingApkPath();
            patchFailed(-3);
            return false;
        }
        
        patchInfo.initialized = true;
        return true;
    }
    
    private void closeStreams() {
        // Each resource is closed in its own try, so one failure does not leave the rest open, and
        // each field is set to null so a second call does nothing.
        if (patchInfo != null) {
            if (patchInfo.outputStream != null) {
                try {
                    patchInfo.outputStream.close(); // 关闭新文件（合成Apk）
                } catch (Exception e1) {
                    ExceptionReporter.report(e1);
                }
                patchInfo.outputStream = null;
            }

            if (patchInfo.reader != null) {
                try {
                    patchInfo.reader.close();
                } catch (Exception e1) {
                    ExceptionReporter.report(e1);
                }
                patchInfo.reader = null;
            }

            if (patchInfo.oldApk != null) {
                try {
                    patchInfo.oldApk.close();
                } catch (Exception e2) {
                    ExceptionReporter.report(e2);
                }
                patchInfo.oldApk = null;
            }

            if (patchInfo.oldApkStream != null) {
                try {
                    patchInfo.oldApkStream.close();
                } catch (IOException e) {
                    ExceptionReporter.report(e);
                }
                patchInfo.oldApkStream = null;
            }
            
            // Shuts the executor down only if pause or cancel has not already done so.
            if (patchInfo.executor != null && !patchInfo.executor.isShutdown()) {
                patchInfo.executor.shutdown();
            }
            
            if (patchInfo.ioPool != null) {
                patchInfo.ioPool.release();
            }

            readBuffer = null;
            readByteBuffer = null;
        }
    }

    private boolean checkPatchHeader() {
        // Rejects a wrong signature with -6 and a version above 3 with -7.
        if (patchInfo.header.signature != 61680) {
            errMsg = "patch file signature wrong, pfh.signature = "
                    + patchInfo.header.signature + " HEADSIGNATURE: 61680";
            patchFailed( -6);
            return false;
        }
        if (patchInfo.header.versionCode > 3) {
            errMsg = "patch file version not support, pfh.versionCode = "
                    + patchInfo.header.versionCode;
            patchFailed( -7);
            return false;
        }
        // Passes any algorithm with bit 32 or bit 64 set. 16 fails here with -8, while 96 passes
        // and is then rejected with -8 by runPatch's dispatch.
        if ((patchInfo.header.algorithm & 0x60) == 0) {
            errMsg = "patchAlorithms not support: " + patchInfo.header.algorithm;
            patchFailed( -8);
            return false;
        } else {
            PatchLog.debug(logTag, "patchAlorithms: " + patchInfo.header.algorithm);
        }
        return true;
    }

    private boolean checkPatchExists() {
        // Returns false if the merging file is missing after initialisation or the patch file is
        // missing. A missing file has length 0, so both checks come down to existence. runPatch
        // uses this to report -39 in place of the earlier code.
        File newApkFile = new File(paths.getMergingApkPath());
        if (patchInfo != null && patchInfo.initialized &&
                !newApkFile.exists() && newApkFile.length() <= 0) {
            errMsg = "newApkFile.exists(): " + newApkFile.exists() + " length: "
                    + newApkFile.length() + " " + paths.getMergingApkPath();
            return false;
        }
        File file = new File(this.taskInfo.patchInputStream.getPatchPath());
        if (!file.exists() && file.length() <= 0) {
            errMsg = "patch not exists:" + this.taskInfo.patchInputStream.endPosition + "," + this.proCode
                    + "," + this.canceled + "," + this.paused + "," + errMsg;
            return false;
        }
        return true;
    }
    
    private boolean assembleOldData() {
        // Submits one PatchAssembly per block, or calls skipTask for it, so the executor accounts
        // for every one of the blockCount blocks and the later wait can complete.
        try {
            // 已经组装过的阶段直接跳过
            if (progress.stage >= 1) {
                // At stage 1 or later all blocks were assembled in an earlier run, so each is only
                // counted as skipped.
                for (int i = 0; i < patchInfo.header.blockCount; i++) {
                    patchInfo.executor.skipTask();
                }
                PatchLog.debug(logTag, "assembleOldData has been done,skip it");
                return true;
            } else {
                int offset = 0;
                for (int i = 0; i < patchInfo.header.blockCount; i++) {
                    BsdiffRecord record = patchInfo.bsdiffRecords.get(i);
                    if ((i + 1) > progress.assembledCount) {
                        // Assembly thread submission to the thread pool
                        PatchAssembly patchAssembly = new PatchAssembly(record.id,
                                offset, record.oldOffset,
                                record.compressedSize, record.size);
                        patchAssembly.setIOPool(patchInfo.ioPool);
                        patchAssembly.setListener(assemblyListener);
                        patchInfo.executor.execute(patchAssembly);
                    } else {
                        patchInfo.executor.skipTask();
                    }
                    // offset is where the block starts in the old entry file, the running sum of
                    // the earlier block sizes. For example, with sizes 100, 200, 300 and 400 and
                    // assembledCount 3, blocks 0 to 2 are skipped and block 3 is submitted at
                    // offset 600.
                    offset += record.size;
                }
                return true;
            }

        } catch (Throwable e) {
            // A RejectedExecutionException, as after pause shuts the executor down, returns false
            // without marking the task failed.
            if (!(e instanceof RejectedExecutionException)) {
                ExceptionReporter.report(e);
                errMsg = "assemble old data failed:" + e.getClass().getName() + " "
                        + PatchLog.stackTraceOf(e);
                patchFailed( -42);
            }
            return false;
        }
    }
    
    private boolean mergeCdfhAndEocd64() {
        // Copies everything left in the patch stream. An exception while stopping returns false
        // without setting a failure code.
        try {
            int b = 0;
            while ((b = patchInfo.reader.read(readBuffer)) > 0) {
                readByteBuffer.clear();
                readByteBuffer.limit(b);
                patchInfo.outputStream.write(readByteBuffer);
            }
            return true;            
        }
        catch (Exception e) {
            if (!isPausedOrCanceled()) {
                ExceptionReporter.report(e);
                errMsg = "mergeCdfhAndEocd64 falied," + e.getClass().getName() + " " + PatchLog.stackTraceOf(e);
                patchFailed( -36);            
            }           
        }
        return false;        
    }
    
    private boolean mergeCdfhAndEocdNew() {

        // 合并Cdfh（Central Directory）和 Eocd（End of Central Directory）
        try {
            int b = 0;
            while ((b = patchInfo.reader.read(readBuffer)) > 0) {
                readByteBuffer.clear();
                readByteBuffer.limit(b);
                patchInfo.outputStream.write(readByteBuffer);
            }
            return true;
        } catch (Exception e) {
            ExceptionReporter.report(e);
            errMsg = "mergeCdfhAndEocdNew falied," + e.getClass().getName() + " " + PatchLog.stackTraceOf(e);
            patchFailed(-36);
        }
        return false;
    }

    /**
     * 整个过程结束
     * 
     * @return true：成功；false：失败
     */
    private boolean finishMerge() {
        // step is the failure code if an IOException is thrown: -21 during flush, -22 during
        // close. outputStream is set to null after closing so closeStreams does not close it
        // again.
        int step = -21;
        try {
            patchInfo.outputStream.flush(); // MUST flush buffer to file
            step = -22;
            patchInfo.outputStream.close();
            patchInfo.outputStream = null;

            final int RETRY_RENAME_COUNT = 4; // 重命名最多尝试4次
            // The rename attempts run back to back with no delay between them, and only the last
            // failed attempt records -23.
            for (int i = 0; i < RETRY_RENAME_COUNT; i++) {
                if (FileUtil.rename(paths.getMergingApkPath(), taskInfo.newApkPath)) {
                    break;
                }
                if (i == (RETRY_RENAME_COUNT - 1)) {
                    errMsg = "finishMerge - rename failed";
                    patchFailed(-23);
                    return false;
                }
            }

        } catch (IOException e) {
            ExceptionReporter.report(e);
            errMsg = "finishMerge falied," + e.getClass().getName() + " " + PatchLog.stackTraceOf(e);
            patchFailed(step);
            return false;
        }
        return true;
    }


    private boolean skipLastPatchEntryV2() {
        // Types 1, 3 and 4 carry data in the patch stream, so it must be consumed to keep the
        // reader on the next entry header. Types 0 and 2 have nothing to skip.
        int step = -24;
        try {
            if (patchInfo.entryV2.dataType == 1 || patchInfo.entryV2.dataType == 3
                    || patchInfo.entryV2.dataType == 4) {
                patchInfo.reader.skipEntryData();
            }
            
            // Only the last completed entry moves the output, to the saved successFilePosition, so
            // the next entry is written right after the data from the earlier run.
            if (patchInfo.reader.getEntryIndex() == progress.successEntryCount) {
                step = -26;
                if (progress.successFilePosition > 0) {
                    patchInfo.outputStream.seekTo((int) progress.successFilePosition);
                }
            }
            
        } catch (Exception e) {
            ExceptionReporter.report(e);
            errMsg = "skipLastPatchEntryV2 failed: "
                    + e.getClass().getName() + " "
                    + PatchLog.stackTraceOf(e);
            patchFailed(step);
            return false;
        }
        return true;
    }

    private synchronized void saveProgressInfo() {
        // Position and entry index are stored together under the same monitor as saveProgress, so
        // a save never sees one updated without the other.
        progress.successFilePosition = patchInfo.outputStream.getPosition();
        progress.successEntryCount = patchInfo.reader.getEntryIndex();
    }

    private void deleteTempFiles() {
        // Removes all three temp files. Runs on cancel, on failure, when progress cannot be
        // loaded, and after a successful bsdiff merge.
        FileUtil.delete(paths.getOldEntryFilePath());
        FileUtil.delete(paths.getNewEntryFilePath());
        FileUtil.delete(paths.getMergingApkPath());
    }

    public void notifyCallback() {
        // Reports the current status, code and message, so whoever calls it must set them first.
        this.callback.onStatusChanged(this.taskInfo, this.progress.status,
                this.errorCode, this.errMsg);
    }

    public int[] computeOffsets(List<CompressRecord> records) {
         // Turns the record sizes into cumulative end offsets: sizes 10, 20 and 5 give 10, 30 and
         // 35. An empty list gives an empty array.
         int[] offsets = new int[records.size()];
         int offset = 0;
         for (int i = 0; i < records.size(); i++) {
             offset += records.get(i).size;
             offsets[i] = offset;
         }
         return offsets;
     }

    public void setStatus(int status) {
        // Status values used here: 2 running, 3 pause requested, 4 paused, 6 canceled, 7
        // succeeded, 8 failed.
        this.progress.status = status;
    }

    /**
     * 执行差量合成流程：
     * - 检查空闲空间；
     * - 尝试加载上次保存的进度，失败则清除；
     * - 初始化并检查补丁信息；
     * - 按补丁算法进行差量合成。
     * 
     * @return 合成结束后的任务状态
     */
    public Integer runPatch() {
        // Sets status 2 and notifies the callback, then runs the steps only if no stop came first.
        // Any throw is classed as -59 when the message says "No space", and -1 otherwise. The
        // finally block then settles the final status, posts the report and closes the streams.
        final long start = System.currentTimeMillis();
        proCode = 0;
        try {
            PatchLog.debug(logTag, "start patching");
            
            setStatus(2); // running
            notifyCallback();
            if (canceled) {
                PatchLog.debug(logTag, "canceling");
            } else if(paused) {
                PatchLog.debug(logTag, "pausing");
            } else {
                costTracker.startTotal(2);

                proCode = 1;
                if (!isEnoughFreeSpace()) {
                    PatchLog.warn(logTag, "isEnoughFreeSpace() == false");
                    patchFailed(-2);
                } else {
                    proCode = 2;
                    // If progress cannot be loaded, the stored record is removed so a stale record
                    // cannot be loaded on a later run.
                    if (!loadLastPatchProgress()) {
                        clearLastProgress();
                    }
                    proCode = 3;
                    if (!initApkPatchInfo()) {
                        PatchLog.error(logTag, "apkPatchInfoInit() = false, " + errMsg);
                    } else if (!checkPatchHeader()) {
                        PatchLog.error(logTag, "apkPatchInfoCheck() = false, " + errMsg);
                    } else {
                        proCode = 4;
                        // Both patch methods report through status and errorCode, so their return
                        // values are not used here.
                        if (patchInfo.header.algorithm == 32) {
                            patchV2Loop();
                        } else if (patchInfo.header.algorithm == 64) {
                            patchBsdiffV2();
                        } else {
                            // 不支持的算法
                            errMsg = "patchAlorithms not support: " + patchInfo.header.algorithm;
                            patchFailed(-8);
                        }
                    }
                }
            }
        
        } catch (Throwable e1) {
            ExceptionReporter.report(e1);
            if (e1.getMessage() != null && e1.getMessage().contains("No space")) {
                patchFailed(-59);
            } else {
                patchFailed( -1);
            }
            errMsg = "proCode = " + proCode + " pause = " + paused
                    + " cancel = " + canceled + " status: " + progress.status + " " 
                    + e1.getClass().getName() + " " + PatchLog.stackTraceOf(e1);
        } finally {
            try {
                // Success is checked first, so a cancel that arrives after patchSucceed still ends
                // with status 7.
                if (progress.status == 7) {
                    // 补丁任务合并成功
                    taskStore.remove(taskInfo); // 删除本地保存的进度信息
                } else if (canceled) {

                    // 补丁任务取消
                    taskStore.remove(taskInfo); // 删除本地保存的进度信息
                    
                    FileUtil.delete(paths.getMergingApkPath());

                    deleteTempFiles();//删除临时文件
                    errorCode = 1;
                    setStatus(6);// patch cancel

                } else if (paused) {
                    // 保存暂停时的进度
                    PatchLog.debug(logTag, "finally,join");
                    if (patchInfo != null && patchInfo.executor != null) {
                        // Waits for assembly or deflate tasks that are already running, so the
                        // progress saved next includes their work.
                        patchInfo.executor.joinRunningTasks();
                    }
                    
                    saveProgress();
                    errorCode = 2;
                    setStatus(4);// patch pause

                } else {
                    // 合成未成功：记录失败原因，删除临时文件和进度信息
                    if (!TextUtils.isEmpty(errMsg) && errMsg.contains("No space")) {
                        patchFailed(-59);
                    } else if (errorCode != -2 && !checkPatchExists()) {
                        patchFailed(-39);
                    }
                    deleteTempFiles();
                    clearLastProgress();

                }
            } catch (Throwable e2) {
                PatchLog.error(logTag, e2.getClass().getName() + " " + PatchLog.stackTraceOf(e2));
                ExceptionReporter.report(e2);
            }
            
            try {
                costTracker.stopTotal(2);
                // The report is posted on every path, success, cancel, pause or failure, with
                // patchInfo passed even when it is still null.
                PatchReportTask reporter = 
                        new PatchReportTask(this, patchInfo);
                ReportExecutor.getInstance().post(reporter);
            } catch (Throwable e3) {
                ExceptionReporter.report(e3);
            }
            
            try {
                closeStreams();
            } catch( Throwable e3 ) {
                ExceptionReporter.report(e3);
            }
        }
        PatchLog.info(logTag, "[patch finished] cost: " + (System.currentTimeMillis() - start) + " status = " + progress.status
                + " errCode = " + errorCode + " errMsg = " + errMsg);
        return progress.status;
    }
    
    /**
     * Updates the record's count of concurrent tasks until the patch succeeds; after that the
     * value is frozen.
     */
    public void setPatchingTaskCount(int concurrentCount) {
        if (!finished) {
            patchRecord.patchingTaskCount = concurrentCount;
            PatchLog.debug(logTag + "-PatchingTask", "setPatchingTaskCount:" + concurrentCount);
        }
    }
    
    public boolean isPausedOrCanceled() {
        return paused || canceled;
    }
    
	/**
     * 暂停一个相关任务
     */
    public void pause() {
        // Ignored if a stop is already in progress. Otherwise it sets status 3 at once and
        // notifies; runPatch's finally block later moves the status to 4 and saves progress.
        PatchLog.debug(logTag, "pause");
        if(isPausedOrCanceled()) {
            PatchLog.info(logTag, "ignore pause, stop request is"
                    + " running, status: " + progress.status);
            return;
        }
        
        paused = true;
        setStatus(3);
        notifyCallback();
        stopRunningWork();
    }

    /**
     * Cancels the task: it stops as a pause does, and runPatch's finally block then removes its
     * progress and temporary files. A task paused before is cleaned up the same way.
     */
    public void cancel() {
        PatchLog.debug(logTag, "cancel");
        // When the task is already paused or canceled, stopRunningWork has already run, so only
        // the flag is set.
        boolean stopped = isPausedOrCanceled();
        canceled = true;
        if (!stopped) {
            stopRunningWork();
        }
    }

    private void stopRunningWork() {
        // Shutting down the executor makes later submissions throw RejectedExecutionException,
        // which assembleOldData treats as a stop.
        if(patchInfo != null && patchInfo.executor != null) {
            patchInfo.executor.shutdown();
        }
        if(patchInfo != null && patchInfo.bspatch != null) {
            patchInfo.bspatch.stop();
        }
        
        try {
            // Closing the patch input stream makes the reader's reads throw. The copy helpers see
            // that paused or canceled is set and return without a failure code.
            taskInfo.patchInputStream.close();
        } catch (IOException e) {
            ExceptionReporter.report(e);
            PatchLog.warn(logTag, "pause, task.patchInputStream close failed");
        }        
        
        try {
            if (patchInfo != null && patchInfo.oldApk != null) {
                patchInfo.oldApk.close();
                patchInfo.oldApk = null;
            }
        } catch( IOException e ) {
            ExceptionReporter.report(e);
            PatchLog.warn(logTag, "pause, apkPatchInfo.oldApk close failed");
        }
    }

    /**
     * Callable entry point: it returns runPatch's final status, boxed as an Integer.
     */
    @Override
    public Object call() {
        return runPatch();
    }

}
