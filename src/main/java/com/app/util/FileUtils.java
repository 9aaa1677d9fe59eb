/*
 * Copies and reads assets and files, sorts file names by media extension, and extracts zip
 * archives beside the archive itself. I/O failures are caught and printed, so callers get false or
 * null instead of an IOException. Both text readers rebuild content line by line and end every
 * line with "\n", including the last.
 */
package com.app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

	private static final String TAG = FileUtils.class.getSimpleName();
	private final static String[] VIDEO_EXTENSIONS = new String[] { ".mpeg2",
			".avi", ".mp4", ".mpg", ".mkv", ".vob" };
	private final static String[] AUDIO_EXTENSIONS = new String[] { ".mp3",
			".wav", ".mid", ".ogg", ".flac" };

	/**
	 * Sao chep file trong assets ra san? file khac
	 */
	public static boolean copyAssetToFile(Context context, String src,
			String dest, String dirPath) {
		try {
			AssetManager assetManager = context.getAssets();
			// The destination in dirPath is created, or truncated if it already exists, before the
			// asset is opened.
			OutputStream out = new FileOutputStream(new File(dirPath, dest));
			byte[] buffer = new byte[1024];
			int read;
			InputStream in = assetManager.open(src);
			// Copies in 1 KB chunks until read returns -1.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Doc chuoi trong assets
	 */
	public static String readAssetText(Context context, String fileName) {
		try (InputStream is = context.getAssets().open(fileName)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));
			StringBuilder responseData = new StringBuilder();
			String line;

			// readLine strips line terminators, so each line gets "\n" again, and "a\r\nb" comes
			// back as "a\nb\n".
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

	/**
	 * Doc chuoi trong file
	 */
	public static String readFileText(Context context, String dirPath,
			String fileName) {
		try {
			File saved = new File(dirPath, fileName);
			// A missing file gives null, the same result as a read error.
			if (!saved.exists())
				return null;
			FileInputStream fis = new FileInputStream(saved);
			DataInputStream in = new DataInputStream(fis);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;

			StringBuilder responseData = new StringBuilder();
			while ((line = br.readLine()) != null) {
				responseData.append(line + "\n");
			}
			br.close();
			in.close();
			return responseData.toString();
		} catch (IOException ioe) {
			Log.e(TAG, "--->error when read string" + ioe.getMessage());
			ioe.printStackTrace();
		}
		return null;
	}

	/**
	 * Kiem tra file co phai la file video khong
	 */
	public static boolean isVideoFile(String fileName) {
		boolean isVideo = false;
		for (String extension : VIDEO_EXTENSIONS) {
			// Only the all-lower or all-upper form of each extension matches, so "clip.mp4" and
			// "clip.MP4" match but "clip.Mp4" does not.
			if (fileName.endsWith(extension.toLowerCase(Locale.getDefault()))
					|| fileName.endsWith(extension
							.toUpperCase(Locale.getDefault()))) {
				isVideo = true;
				break;
			}
		}
		return isVideo;
	}

	/**
	 * Kiem tra file co phai la file audio khong
	 */
	public static boolean isAudioFile(String fileName) {
		boolean isAudio = false;
		for (String extension : AUDIO_EXTENSIONS) {
			// Same case rule as isVideoFile: "song.FLAC" matches and "song.Flac" does not.
			if (fileName.endsWith(extension.toLowerCase(Locale.getDefault()))
					|| fileName.endsWith(extension
							.toUpperCase(Locale.getDefault()))) {
				isAudio = true;
				break;
			}
		}
		return isAudio;
	}

	/**
	 * Giai nen file zip
	 */
	public static boolean unzip(String zipDir, String zip) {
		try {
			// The archive name is appended directly to zipDir, so zipDir must end with a
			// separator, and entry targets are built the same way, while baseDir is the archive's
			// canonical parent.
			File zipFile = new File(zipDir + zip);
			File baseDir = zipFile.getCanonicalFile().getParentFile();
			FileInputStream fi = new FileInputStream(zipFile);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fi));

			byte[] buffer = new byte[1024];

			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				String fileName = ze.getName();
				// Entries whose names end in "zip" or "ZIP" are skipped, so nested archives are
				// not extracted.
				if (fileName != null
						&& (fileName.endsWith("zip") || fileName
								.endsWith("ZIP"))) {
					continue;
				}
				// Skips entries that resolve outside baseDir: with zipDir "/d/" and archive
				// "/d/a.zip", baseDir is "/d", and the entry "../x.txt" resolves to "/x.txt",
				// which is skipped.
				if (baseDir != null
						&& !isInsideDir(baseDir, new File(zipDir + fileName))) {
					continue;
				}
				if (ze.isDirectory()) {
					new File(zipDir + fileName).mkdirs();
				} else {
					// File entries are streamed to their target, and parent folders are not
					// created here, so they must already exist or come from earlier directory
					// entries.
					FileOutputStream fout = new FileOutputStream(zipDir
							+ fileName);

					int count;
					while ((count = zis.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}

					fout.close();
					zis.closeEntry();
				}
			}
			zis.close();
			return true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return false;
	}

	/**
	 * Compares canonical paths and adds a trailing separator to the prefix, so "/d2/f" does not
	 * count as inside "/d", while "/d" itself does.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath
				+ File.separator;
		return filePath.equals(dirPath) || filePath.startsWith(prefix);
	}
}
