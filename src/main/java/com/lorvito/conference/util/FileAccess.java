/*
 * Wraps a string's bytes, in the platform default charset, in an in-memory stream.
 */
package com.lorvito.conference.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * 
 * 文件读取类
 */
public class FileAccess {
	
	public static InputStream String2InputStream(String result){
		return new ByteArrayInputStream(result.getBytes());
	}
}
