/*
 * Wraps file storage for the app under two base directories picked once in the constructor: a
 * files directory and a cache directory, both on external storage when the app is installed there
 * and internal otherwise. Each public read, write, exists and remove call builds its path by
 * appending the given name to one of those base strings, so names are relative. Text and JSON go
 * through byte arrays, bitmaps through BitmapFactory, and stream input through a shared 1024-byte
 * copy loop that closes both ends.
 */
package com.norrerix.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileHelper {

    /**
     * Kept for the package lookup in isInstalledOnSdCard and for the internal files path in
     * movedToSDCard.
     */
    private Context context;
    /**
     * Base directory strings end with "/" so a file name can be appended directly.
     */
    private String path;
    private String cache_path;
    
    /**
     * The location is fixed here, so a change of install location is only seen by an instance
     * created afterwards.
     */
    public FileHelper(Context c) {
	this.context = c;
	if (isInstalledOnSdCard()) {
	    this.path = c.getExternalFilesDir(null) + "/";
	    this.cache_path = c.getExternalCacheDir() + "/";
	} else {
	    this.path = c.getFilesDir() + "/";
	    this.cache_path = c.getCacheDir() + "/";
	}
    }
    
    /**
     * True only when the app sits on external storage, the internal files directory still holds
     * cases.json and the external one does not, which marks data left behind after a move; every
     * other case gives false.
     */
    public boolean movedToSDCard() {
	if (isInstalledOnSdCard()) {
	    File f = new File(context.getFilesDir() + "/cases.json");
	    if ((f.exists()) && (!this.fileExists("cases.json"))) {
		return true;
	    }	    
	}
	return false;
    }
    
    public File getFilesDirectory() {
	return new File(this.path);
    }
    
    /**
     * A file counts as fresh when its age in milliseconds is below lifetime; with lifetime
     * 86,400,000 and a file modified two hours ago, 7,200,000 < 86,400,000 gives true. A missing
     * file gives false, and an age equal to lifetime is already stale.
     */
    public boolean cacheFileExists(String filename, long lifetime) {
	boolean result = false;
	File f = new File(this.cache_path + filename);
	if (f.exists()) {
	    long lastModified = f.lastModified();
	    Date today = new Date();
	    long now = today.getTime();
	    if (now - lastModified < lifetime) result = true;
	}
	return result;
    }
    
    /**
     * Reads the whole file in 1024-byte chunks and decodes it with the platform default charset; a
     * missing file makes the FileInputStream constructor throw.
     */
    public String readFile(String filename) throws Exception {

	FileInputStream fis = new FileInputStream(this.path + filename);
	byte[] buffer = new byte[1024];
	// decode once at the end so multi-byte characters are not split across reads
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	while (true) {
	    int len1 = fis.read(buffer);
	    if (len1 == -1) {break;}
	    bytes.write(buffer, 0, len1);
	}
	fis.close();
	    
	return new String(bytes.toByteArray());
    }
    
    public JSONObject readJSONObject(String filename) throws Exception {
	String content = this.readFile(filename);
	return new JSONObject(content);
    }

    public JSONArray readJSONArray(String filename) throws Exception {
	String content = this.readFile(filename);
	return new JSONArray(content);
    }
    
    /**
     * Returns whatever BitmapFactory.decodeStream gives, which is null when the data cannot be
     * decoded.
     */
    private Bitmap readBitmap(String filename, String path) throws Exception {
	FileInputStream imageFileStream = new FileInputStream(path + filename);
	Bitmap imageBitmap = BitmapFactory.decodeStream(imageFileStream);
	imageFileStream.close();
	return imageBitmap;
    }
    
    public Bitmap readBitmap(String filename) throws Exception {
	return this.readBitmap(filename, this.path);
    }

    public Bitmap readCacheBitmap(String filename) throws Exception {
	return this.readBitmap(filename, this.cache_path);
    }
    
    public boolean fileExists(String filename) {
	File f = new File(this.path + filename);
	return f.exists();
    }
    
    /**
     * Does nothing when the file is absent.
     */
    public void removeFile(String filename) {
	if (this.fileExists(filename)) {
	    File f = new File(this.path + filename);
	    f.delete();
	}
    }
    
    /**
     * Creating the FileOutputStream truncates any existing file; copyStream closes both the input
     * and this stream.
     */
    public void writeFile(String filename, InputStream input) throws Exception {
	FileOutputStream os = new FileOutputStream(this.path + filename);
	this.copyStream(input, os);
    }

    private void writeFile(String filename, String path, byte[] data) throws Exception {
	FileOutputStream os = new FileOutputStream(path + filename);
	os.write(data);
	os.flush();
	os.close();
    }
    
    public void writeFile(String filename, byte[] data) throws Exception {
	this.writeFile(filename, this.path, data);
    }

    public void writeCacheFile(String filename, byte[] data) throws Exception {
	this.writeFile(filename, this.cache_path, data);
    }
    
    /**
     * JSON text is written with the platform default charset, matching how readFile decodes it.
     */
    public void writeFile(String filename, JSONArray data) throws Exception {
	FileOutputStream os = new FileOutputStream(this.path + filename);
	os.write(data.toString().getBytes());
	os.flush();
	os.close();
    }

    public void writeFile(String filename, JSONObject data) throws Exception {
	FileOutputStream os = new FileOutputStream(this.path + filename);
	os.write(data.toString().getBytes());
	os.flush();
	os.close();
    }
    
    /**
     * Reads until read returns -1, so the input is consumed fully, then closes input and output
     * itself; callers must not reuse either stream.
     */
    private void copyStream(InputStream input, OutputStream output) throws Exception {
	byte[] buffer = new byte[1024];
	int bytesRead;
	while ((bytesRead = input.read(buffer)) != -1) {
	    output.write(buffer, 0, bytesRead);
	}
	input.close();
	output.flush();
	output.close();
    }
    
    /**
     * Above API 7 (ECLAIR_MR1) the package's FLAG_EXTERNAL_STORAGE decides, and an exception there
     * falls through to the path guess; on older versions only the path guess runs.
     */
    private boolean isInstalledOnSdCard() {
	boolean result = true;
	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
	    PackageManager pm = context.getPackageManager();
    	    try {
    	        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
    	        ApplicationInfo ai = pi.applicationInfo;
    	        if((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) return result;
    	        return false;
    	    } catch (Exception e) { }
	}
	// fall back to guessing from the location of the files directory
	try {
            String filesDir = context.getFilesDir().getAbsolutePath();
            // A path starting with /data/ means internal; one containing /mnt/ or the external
            // storage root means external; any other path or any failure counts as internal.
            if( filesDir.startsWith( "/data/" ) ) {
                return false;
            } else if( filesDir.contains( "/mnt/" ) ) {
                return true;
            } else if( filesDir.contains( Environment.getExternalStorageDirectory().getPath() ) ) {
                return true;
            } else {
                return false;
            }
        } catch( Throwable t ) {
            return false;
        }
    }
    
}
