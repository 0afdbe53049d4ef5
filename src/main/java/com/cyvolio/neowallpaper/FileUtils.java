/*
 * Creates, checks, fills and deletes files under the external storage root, which is captured when
 * the object is built. Every path argument is appended straight to that root, so callers pass
 * paths relative to it. writeToSDFromInput creates the directory and the file through the other
 * helpers, then copies the stream into the file.
 */
package com.cyvolio.neowallpaper;

import android.content.Context;
import android.os.Environment;

import com.cyvolio.neowallpaper.common.CommonUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {  
      
    private String SDPATH;  
    
    public FileUtils()  
    {
    	// The root ends with a slash, so relative names can be concatenated directly.
    	SDPATH = Environment.getExternalStorageDirectory()+"/";  
    }
      
    public String getSDPATH() {  
        return SDPATH;  
    }  
    
    /** 
     * 在SD卡上创建文件 
     */  
    public File creatSDFile(String fileName) throws IOException {  
        // The result of createNewFile is ignored, so an existing file is returned as it is. A
        // missing parent directory makes the call throw IOException.
        File file = new File(SDPATH + fileName);  
        file.createNewFile();  
        return file;  
    }  
      
    /** 
     * 在SD卡上创建目录 
     */  
    public File creatSDDir(String dirName) {
        File dir = new File(SDPATH + dirName);  
        // mkdir creates only the last path level, and its result is ignored, so a missing parent
        // means no directory is created.
        dir.mkdir(); 
        return dir;
    }  
    
    /** 
     * 判断文件是否存在 
     */  
    public boolean isFileExist(String fileName){  
        File file = new File(SDPATH + fileName);  
        return file.exists();  
    }  
     
    /** 
     * 将一个InputStream里面的数据写入到SD卡中 
     */   
    public  File writeToSDFromInput(String path,String fileName,InputStream input){  
        File file = null;
        OutputStream output = null;  
        try{  
            creatSDDir(path);  
            // path is joined to fileName with no separator, so path must end with one: wallpaper/
            // and a.jpg give root/wallpaper/a.jpg.
            file = creatSDFile(path+fileName);  
            output = new FileOutputStream(file);  
            byte buffer [] = new byte[1024];  
            int len = 0;
            while(true){
            	len = input.read(buffer);
            	if(len == -1)
            		break;
            	 output.write(buffer,0,len);  
            }  
            output.flush();              
        }catch(Exception e){
            e.printStackTrace();  
            // A copy that failed midway leaves no file behind and returns null.
            if(file!=null)
                file.delete();
            file = null;
        }finally{  
            try{
            	// The caller's input stream is closed here as well, whether or not the copy
            	// succeeded.
            	if(input!=null)
            		input.close();  
            	if(output!=null)
                output.close();  
            }  
            catch(Exception e2){  
                e2.printStackTrace();   
            }  
        }  
        return file;  
    }
    
    public boolean deleteDownloadFile(String path, String fileName, Context context) {
    	// Unlike writeToSDFromInput, this method inserts the slash itself. The media scan runs
    	// only when the file existed, and false is returned when the file was missing or the
    	// delete failed.
    	String fullpath = SDPATH + path +"/" + fileName;
    	File file = new File(fullpath);
    	boolean ret = false;
        if (file.exists()) {
            ret = file.delete();
            CommonUtility.scanPhotos(fullpath, context);
        }
        return ret;
    }
}
