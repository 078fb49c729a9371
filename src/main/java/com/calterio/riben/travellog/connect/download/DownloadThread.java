/*
 * Downloads one file over HTTP on its own thread, resuming from the bytes a temp file already
 * holds. run() reports completion at once if the target exists; otherwise it sizes or creates the
 * temp file and calls downloadByRange. That method sends a Range request, writes the body into the
 * temp file and reports start, progress, failure or completion to the listener. Completion renames
 * the temp file to the target path. setStop from another thread ends the read loop after the
 * current chunk and keeps the partial file.
 */
package com.calterio.riben.travellog.connect.download;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadThread extends Thread 
{
    private static final int TIME_OUT = 10 * 1000;
    private static final int BUFFER_SIZE = 2048;
    private File mTmpFile;
    private DownloadInfo mInfo;
    private DownloadListener mListener;
    /**
     * Volatile so a setStop call from another thread is seen by the read loop, which checks it
     * after each chunk.
     */
    private volatile boolean mIsStop = false;
    /**
     * Fraction that the next progress callback waits for; it starts at 0 and rises by 0.01 after
     * each callback.
     */
    private float mProgress = 0;
    
    public DownloadThread(DownloadInfo info, DownloadListener downloadListener)
    {
        mInfo = info;
        mListener = downloadListener;
    }
    public void setListener(DownloadListener downloadListener)
    {
        mListener = downloadListener;
    }
    public DownloadListener getListener()
    {
        return mListener;
    }
    public void setStop()
    {
        mIsStop  = true;
    }
    @Override
    public void run()
    {
        try
        {
            File target = new File(mInfo.getTargetPath());
            if(target.exists())
            {
                // A null temp file makes publishComplete skip the rename and only notify the
                // listener.
                mTmpFile = null;
                publishComplete(mInfo);
            }else{
                mTmpFile = new File(mInfo.getTmpPath());
                if(mTmpFile.exists()) {
                    // Resume point: a temp file holding 3000 bytes makes the request start at byte
                    // 3000.
                    mInfo.setDownloadSize(mTmpFile.length());
                }else{
                    // createNewFile throws IOException when the parent directory is missing.
                    if (!mTmpFile.getParentFile().exists()) {
                        mTmpFile.getParentFile().mkdirs();
                    }
                    mTmpFile.createNewFile();
                    mInfo.setDownloadSize(0);              
                }
                // The stored total is 0 for a new info, giving an open Range; a total set by an
                // earlier run closes it.
                downloadByRange(new URI(mInfo.getUrl()), mInfo.getDownloadSize(), mInfo.getTotalSize());
            }            
        }catch(IOException e)
        {
            // downloadByRange tells the listener of its own failures; a temp file that could not
            // be made is told here
            if (mTmpFile != null && !mTmpFile.exists())
            {
                publishException(mInfo, e.getMessage());
            }
        }catch (URISyntaxException e) {
            e.printStackTrace();
            publishException(mInfo, e.getMessage());
        }
        catch (Exception e) {
            // An IllegalStateException rethrown by downloadByRange lands here after it was already
            // reported, so it is only printed.
            e.printStackTrace();
        }
    }
    
    private void downloadByRange(URI uri, long start, long stop) throws Exception
    {
        HttpGet request = new HttpGet(uri);
        Log.d("Main", uri.toString());
        // Example: start 3000 and stop 10000 send bytes=3000-10000, while stop 0 sends
        // bytes=3000-.
        if(stop > 0)
        {
            request.setHeader("Range", String.format("bytes=%d-%d", start, stop));
        }else{
            request.setHeader("Range", String.format("bytes=%d-", start));
        }
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT);
        HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT);
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        // Counting from start lets progress and the final size include bytes already on disk.
        long currentSize = start;
        long totalSize = 0;
        try {
            HttpResponse response = new DefaultHttpClient(httpParameters).execute(request);
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT)
            {
                throw new IOException("The server answered " + status);
            }
            if (status == HttpStatus.SC_OK)
            {
                currentSize = 0; // the range was not served: the whole file comes again
            }
            HttpEntity entity = response.getEntity();
            // a length of -1 is unknown: the file then ends where the stream ends
            totalSize = entity.getContentLength() < 0 ? -1 : currentSize + entity.getContentLength();
            // Example: resuming at 3000 with a 206 reply of length 7000 stores 10000.
            mInfo.setTotalSize(totalSize);
            bis = new BufferedInputStream(entity.getContent());
            // Appends only when there are earlier bytes to keep; a 200 reply resets currentSize to
            // 0, so the temp file is rewritten from the start.
            fos = new FileOutputStream(mTmpFile, currentSize > 0);
            byte[] buf = new byte[BUFFER_SIZE];
            publishStarted(mInfo);
            // With an unknown total, only the end of the stream or a stop ends the loop.
            while (totalSize < 0 || currentSize < totalSize) 
            {
                int len = bis.read(buf);
                if (len == -1) 
                {
                    if (totalSize < 0)
                    {
                        // The bytes read become the total, so the equality check below reports
                        // completion.
                        totalSize = currentSize;
                        mInfo.setTotalSize(totalSize);
                    }
                    break;
                }
                fos.write(buf, 0, len);
                currentSize += len;
                mInfo.setDownloadSize(currentSize);
                publishProgressUpdate(currentSize, totalSize);
                
                if(len > BUFFER_SIZE)
                {
                    Log.e("willie_download", "has error");
                }
                
                // Checked after the chunk is written, so everything read stays in the temp file
                // for a later resume.
                if(mIsStop)
                {
                    break;
                }
            }
            
            // A stop leaves a partial file with no callback; a stream ending early, say at 8000 of
            // 10000, becomes an IOException.
            if(currentSize == totalSize)
            {
                publishComplete(mInfo);
            }else if(!mIsStop)
            {
                throw new IOException("The download not complete due to network problem or manual stop"); 
            }

        } catch (IllegalStateException e) {
            publishException(mInfo, e.getMessage());
            throw e;
        } catch (IOException e) {
            // Reported here then rethrown; run does not report it again because the temp file
            // exists.
            publishException(mInfo, e.getMessage());
            throw e;
        } finally {
            // Close errors are swallowed so they cannot replace an exception already in flight.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                }
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                }
            }

        }
    }
    private void publishProgressUpdate(long currentSize, long totalSize)
    {
        // With a total of -1 the ratio is negative and never reaches the starting threshold of 0,
        // so no updates are sent; with a known total at most one update goes out per chunk.
        if((double)currentSize/(double)totalSize >= mProgress)
        {
            if(mListener != null)
            {
                mListener.onProgressUpdate(currentSize, totalSize);
            }
            mProgress += 0.01;
        }
    }
    
    private void publishStarted(DownloadInfo info) throws Exception
    {
        if(mListener != null)
        {
            mListener.onStarted(info);
        }
    }
    
    private void publishComplete(DownloadInfo info)
    {
        // mTmpFile is null when the target already existed, so only the listener is told.
        if(mTmpFile != null && mTmpFile.exists())
        {
            File target = new File(mInfo.getTargetPath());
            // renameTo needs the target's parent directory to exist.
            if (!target.getParentFile().exists()) {
                target.getParentFile().mkdirs();
            }
            mTmpFile.renameTo(target);
        }
        if(mListener != null)
        {
            mListener.onComplete(info);
        }
        
    }
    private void publishException(DownloadInfo info, String message)
    {
        if(mListener != null)
        {
            mListener.onException(info, message);
        }
    }
}
