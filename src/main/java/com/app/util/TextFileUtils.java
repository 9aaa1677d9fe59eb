/*
 * Writes a string to a text file, replacing any earlier content, and reads an asset back as text
 * with each line ended by "\n".
 */
package com.app.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextFileUtils {

	private static final String TAG = TextFileUtils.class.getSimpleName();

	/**
	 * Ghi lai noi dung chuoi vao file text
	 */
	public static void writeTextFile(String dirPath, String fileName, String content) {
		// A null argument prints a stack trace and writes nothing, with no exception thrown.
		if(dirPath==null||fileName==null||content==null){
			new Exception(TAG+": Some content can not null").printStackTrace();
			return;
		}
		File folder = new File(dirPath);
	    // Missing folders along dirPath are created first so that FileWriter can open the file.
	    if (!folder.exists()) {
	        folder.mkdirs();
	    }
		try {
			File file = new File(dirPath, fileName);
			// An append flag of false truncates an existing file, and the finally block closes the
			// writer even when write throws.
			FileWriter fileWritter = new FileWriter(file, false);
			try {
				fileWritter.write(content);
			} finally {
				fileWritter.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Doc chuoi trong assets
	 */
	public static String readAssetText(Context context, String fileName) {
		// try-with-resources closes the asset stream on every exit path, and an IOException
		// returns null.
		try (InputStream is = context.getAssets().open(fileName)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));
			StringBuilder responseData = new StringBuilder();
			String line;

			while ((line = reader.readLine()) != null) {
				responseData.append(line);
				responseData.append("\n");
			}

			return responseData.toString();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
