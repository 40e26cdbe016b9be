/*
 * Saves and loads text cache files under DoctorPublic.SDFILE_PATH on external storage, keyed by
 * file name. setConfigCache overwrites the whole file and getConfigCache reads it back, so both
 * sides must use the same filename.
 */
package com.lorvito.conference.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

/**
 * 
 * 存放缓存文件，写入文件类
 */
public class ConfigCache {
	/**
	 * Creates the directory when absent and writes the text in the platform default charset; write
	 * errors are printed, not thrown, and the return value is always null.
	 */
	public static String setConfigCache(String mjson, String filename) throws Exception{		
		File temp = new File(DoctorPublic.SDFILE_PATH);
		if(!temp.exists()){				
			temp.mkdirs();
		}
		FileOutputStream outputStream = null;
		 try {
            	outputStream = new FileOutputStream(DoctorPublic.SDFILE_PATH+filename);  
            	byte[] bytes = mjson.getBytes(); 
			    outputStream.write(bytes); 
	            
            }catch(Exception e) {
                e.printStackTrace();
            } finally {                	
                try {
                	outputStream.close();
                }catch (Exception e) {                    	
                }	 
            }	
		return null;
	}
	
	/**
	 * Reads one character at a time; a missing file gives "", and a read error returns whatever
	 * was read before it.
	 */
	public static String getConfigCache(String filename){
		String cache = "";
		try{
			File file = new File(DoctorPublic.SDFILE_PATH+filename);
			if (file.exists()) {
				FileReader fr = new FileReader(DoctorPublic.SDFILE_PATH+filename);
				int byteReader = 0;	   
				while ((byteReader = fr.read())!=-1) {
					cache += (char)byteReader;
				}
				fr.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return cache;
	}
}
