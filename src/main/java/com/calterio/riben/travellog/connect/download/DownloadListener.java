/*
 * Callbacks a DownloadThread makes from its own thread as a download starts, progresses, fails or
 * completes.
 */
package com.calterio.riben.travellog.connect.download;

public interface DownloadListener
{
    void onStarted(DownloadInfo info);
    
    void onProgressUpdate(long currentSize, long totalSize);
    
    void onException(DownloadInfo info, String message);
    
    void onComplete(DownloadInfo info);
}
