/*
 * Holds the state of one download: an id, the source URL, the temp path bytes are written to, the
 * target path the finished file is moved to, and the total and downloaded byte counts that
 * DownloadThread keeps current as it reads.
 */
package com.calterio.riben.travellog.connect.download;

import java.io.Serializable;

public class DownloadInfo implements Serializable
{
    private String mId;
    private String mUrl;
    /**
     * Zero until a response gives a length; DownloadThread stores -1 when the server sends none,
     * and run() passes this value as the Range end.
     */
    private long mTotalSize = 0;
    /**
     * Bytes already in the temp file; run() sets it from the temp file length, and it becomes the
     * start of the Range request.
     */
    private long mDownloadSize = 0;
    private String mTmpPath;
    private String mTargetPath;
    
    public DownloadInfo(String id, String url, String tmpPath, String targetPath)
    {
        mId = id;
        mUrl = url;
        mTmpPath = tmpPath;
        mTargetPath = targetPath;
    }
    public String getId()
    {
        return mId;
    }
    public void setId(String id)
    {
        this.mId = id;
    }
    public String getUrl()
    {
        return mUrl;
    }
    public void setUrl(String url)
    {
        this.mUrl = url;
    }
    public String getTmpPath()
    {
        return mTmpPath;
    }
    public void setTmpPath(String tmpPath)
    {
        this.mTmpPath = tmpPath;
    }
    public String getTargetPath()
    {
        return mTargetPath;
    }
    public void setTargetPath(String targetPath)
    {
        this.mTargetPath = targetPath;
    }
    public long getTotalSize()
    {
        return mTotalSize;
    }
    public void setTotalSize(long totalSize)
    {
        this.mTotalSize = totalSize;
    }
    public long getDownloadSize()
    {
        return mDownloadSize;
    }
    public void setDownloadSize(long downloadSize)
    {
        this.mDownloadSize = downloadSize;
    }
}
