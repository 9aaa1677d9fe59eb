package com.app.util;

import com.syrevio.download.util.Base64Encoder;
import com.syrevio.download.util.ConfigException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class StringUtils {
	/**
	 * Kiem tra string co chua ky tu dac biet khong
	 */
	public static boolean containsSpecialChars(String text) {
		if (text == null || text.equals("")) {
			return false;
		} else {
			// Anything but ASCII letters, digits and whitespace counts, so accented letters and
			// "_" are special.
			Pattern pattern = Pattern.compile("[^a-zA-Z0-9\\s]");
			Matcher matcher = pattern.matcher(text);
			return matcher.find();
		}
	}
	
	/**
	 * Kiem tra string co chua khoang' trang' khong
	 */
	public static boolean containsWhitespace(String text) {
		if (text == null || text.equals("")) {
			return false;
		} else {
			Pattern pattern = Pattern.compile("\\s");
			Matcher matcher = pattern.matcher(text);
			return matcher.find();
		}
	}
	
	/**
	 * Kiem tra String co phai numeric khong
	 */
	public static boolean isNumeric(String text) {
		// Matches the whole string and allows the empty string, "+" and "-". ".5" passes and "1."
		// fails. null throws.
		String pattern = "[+-]?\\d*(\\.\\d+)?";
		return text.matches(pattern);
	}
	
	/**
	 * Lay ra ten file
	 * 
	 * @param path
	 *            duong dan file
	 * @return ten file
	 */
	public static String getFileName(String path) {
		String fileName = null;
		// A path without '/', or with only a leading one such as "/a.txt", returns null;
		// "dir/a.txt" gives "a.txt".
		if (path != null && path.lastIndexOf('/') > 0) {
			fileName = path.substring(path.lastIndexOf('/') + 1);
		}
		return fileName;
	}
	
	/**
	 * Giai nen chuoi (bo qua 4 byte dau truoc du lieu gzip)
	 */
	public static String decompressGzip(String encoded)
			throws ConfigException, IOException {
		String content = "";
		
		byte[] bytes = Base64Encoder.decode(encoded);
		
		// Four or fewer decoded bytes leave no gzip data, so an empty string is returned.
		if(bytes.length<=4){
			return "";
		}

	    GZIPInputStream gzipInputStream = new GZIPInputStream(
	            new ByteArrayInputStream(bytes, 4, bytes.length - 4));
	    ByteArrayOutputStream out = new ByteArrayOutputStream();

	    int value = 0;
	    while(value != -1){
	        value = gzipInputStream.read();
	        if(value!=-1){
	            out.write(value);
	        }
	    }

	    gzipInputStream.close();
	    out.close();

	    // The decompressed bytes are read as UTF-8.
	    content = new String(out.toByteArray(), "UTF-8");
		return content;
	}
	
	public static boolean isEmpty(String str) {
		if (str == null || str.equals("")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Viet tat so thanh dang k
	 */
	public static String abbreviateNumber(String str) {
		if (!StringUtils.isEmpty(str)) {
			int length = str.length();
			if (length >= 4) {
				// Drops the last three digits without rounding: "1999" gives "1k" and "12345"
				// gives "12k".
				length = length - 3;
				str = str.substring(0, length) + "k";
			}
		}
		return str;
	}
	
	/**
	 * Ghep danh sach phan tu thanh chuoi
	 */
	public static String join(ArrayList<String> list, String splitter){
		String result = null;
		
		// A null list returns null, and an empty one returns an empty string.
		if(list==null){
			return null;
		}
		
		int size = list.size();
		if(size==0){
			return "";
		}
		
		result = "";
		for(int i=0; i<size; i++){
			if(i<size-1){
				result += list.get(i)+splitter;
			}else{
				result += list.get(i);
			}
		}
		
		return result;
	}
}
