package com.calterio.riben.travellog.zip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipFileHandler {
	private ZipFileListener listener;
	public void setZipFileListener(ZipFileListener l){
		this.listener = l;
	}
	
	public interface ZipFileListener{
		public void onStart(ZipType type, String zipFilePath );
		public void onFinished(ZipType type, String unZippedPath);
		public void onException();
	}
	
	public static enum ZipType{
		Zip,Unzip
	}
	
    public void unzipFile(InputStream fis, String desPath)
            throws FileNotFoundException, IOException {
    	if(listener != null){listener.onStart(ZipType.Unzip, null);}
        
        ZipInputStream zis = new ZipInputStream(fis);
        ZipEntry ze;
        int length;
        byte outputStreamBuffer[] = new byte[2048];
        String basePath = new File(desPath + "/").getCanonicalPath() + File.separator;
        while (true) {

            try {
                ze = zis.getNextEntry();
            } catch (IOException e) {
                zis.close();
                throw e;
            }
            if (ze == null)
                break;
            File zfile = new File(desPath + "/" + ze.getName());
            // skip entries that would land outside the destination directory
            if (!zfile.getCanonicalPath().startsWith(basePath)) {
                zis.closeEntry();
                continue;
            }
            File fpath = zfile.getParentFile();
            if (ze.isDirectory()) {
                if (!zfile.exists())
                    zfile.mkdirs();
                zis.closeEntry();
                continue;
            }
            if (!fpath.exists())
                fpath.mkdirs();
            FileOutputStream fos = new FileOutputStream(zfile);
            try {
                while ((length = zis.read(outputStreamBuffer)) != -1) {
                    fos.write(outputStreamBuffer, 0, length);
                }
            } finally {
                zis.closeEntry();
                fos.close();
            }
        }
        zis.close();
        
        if(listener != null){listener.onFinished(ZipType.Unzip, desPath);}
    }
}
