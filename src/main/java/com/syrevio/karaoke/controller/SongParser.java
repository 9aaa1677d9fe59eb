/*
 * Static helpers turn JSON text or streams into model objects. String inputs are parsed as whole
 * trees with org.json; parseSongs and parseSingers read a stream token by token with JsonReader
 * and close it when done. Parse failures and empty input give null rather than an exception,
 * except where parseSingers lets non-IO errors through. Several fields pack values separated by
 * pipes, split with "\\|+" so a run of pipes counts as one separator. The extension checks sort
 * file paths into audio, video or other.
 */
package com.syrevio.karaoke.controller;

import android.util.JsonReader;

import com.app.util.Logger;
import com.app.util.StringUtils;
import com.syrevio.karaoke.model.Album;
import com.syrevio.karaoke.model.Item;
import com.syrevio.karaoke.model.ListItem;
import com.syrevio.karaoke.model.Option;
import com.syrevio.karaoke.model.Playlist;
import com.syrevio.karaoke.model.Song;
import com.syrevio.karaoke.model.SongFilter;
import com.syrevio.karaoke.model.SongGroup;
import com.syrevio.karaoke.model.StatusMessage;
import com.syrevio.karaoke.model.Track;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongParser {
	private static final String TAG = SongParser.class.getSimpleName();
	private static final String[] VIDEO_EXTENSIONS = new String[]{".mpeg2", ".avi", ".mp4", ".mpg", ".mkv", ".vob"};
	private static final String[] AUDIO_EXTENSIONS = new String[]{".mp3", ".wav", ".mid",".ogg", ".flac"};	
	/**
	 * Returns null for empty input or invalid JSON; "parent" is required, while a missing
	 * "all_files" still yields a group with an empty list.
	 */
	public static SongGroup parseFileList(String data){
		SongGroup songGroup = null;
		if(!StringUtils.isEmpty(data)){
			try {
				data = data.trim();
				JSONObject jObject = new JSONObject(data);
				String parent = jObject.getString("parent");
				ArrayList<Song> songs = new ArrayList<Song>();
				if(jObject.opt("all_files")!=null){
					JSONArray jFiles = jObject.getJSONArray("all_files");
					int length = jFiles.length();
					if(length>0){
						for(int i=0;i<length;i++){
							String file = jFiles.getString(i);
							// Commas are stripped only from the title; path keeps the raw name,
							// e.g. parent "/mnt" and file "a,b.mp3" give title "ab.mp3" and path
							// "/mnt/a,b.mp3".
							String title = file.replaceAll("\\,+", "");
							String path = parent+"/"+file;
							// The id is the hash of parent plus cleaned title, so names differing
							// only by commas share an id; the names "USB" and "HDD" get the fixed
							// ids 1 and 2 instead.
							int id = (parent+"/"+title).hashCode();
							if(file.equals("USB")){
								id = 1;
							}else if(file.equals("HDD")){
								id = 2;
							}
							// Type 1 means neither extension list matched; audio gives 3 and video
							// gives 2.
							int type = 1;
							if(isAudioFile(path)){
								type = 3;
							}
							if(isVideoFile(path)){
								type = 2;
							}
							songs.add(new Song(id, type, title, path));
						}
					}
				}
				songGroup = new SongGroup(parent,songs);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return songGroup;
	}
	
	/**
	 * Both "result" and "link" are required; any failure, including a wrong type, returns null.
	 */
	public static StatusMessage parseResult(String data) {
		if(!StringUtils.isEmpty(data)){
			try {
				JSONObject jObject = new JSONObject(data);
				boolean result = jObject.getBoolean("result");
				String message = jObject.getString("link");
				return new StatusMessage(result, message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * "type" is read as a string and converted with parseInt, so a non-numeric value throws, the
	 * broad catch runs, and the whole album becomes null rather than skipping that item.
	 */
	public static Album parseDataList(String data) {
		if(!StringUtils.isEmpty(data)){
			try {
				JSONObject jObject = new JSONObject(data);
				String version = jObject.getString("version");
				JSONArray jDataItems = jObject.getJSONArray("datas");
				int length = jDataItems.length();
				ArrayList<ListItem> datas = new ArrayList<ListItem>();
				if(length>0){
					for(int i = 0;i<length;i++){
						JSONObject jItem = jDataItems.getJSONObject(i);
						int type = Integer.parseInt(jItem.getString("type"));
						String imgUrl = jItem.getString("img");
						String name = jItem.getString("name");
						ArrayList<String> ids = new ArrayList<String>();
						JSONArray jArray = jItem.getJSONArray("ids");
						int size = jArray.length();
						if(size>0){
							for(int j=0;j<size;j++){
								String id = jArray.getString(j);
								ids.add(id);
							}
						}						
						datas.add(new ListItem(type, name, imgUrl, ids));
					}
				}
				return new Album(version,datas);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Only all-lowercase or all-uppercase extensions match, so "clip.mp4" and "CLIP.MP4" pass but
	 * "clip.Mp4" does not.
	 */
	public static boolean isVideoFile(String path) {
		for (String ext : VIDEO_EXTENSIONS) {
			if (path.endsWith(ext.toLowerCase(Locale.getDefault()))
					|| path.endsWith(ext.toUpperCase(Locale.getDefault()))) {
				return true;
			}
		}
		return false;
	}
	public static boolean isAudioFile(String path) {
		for (String ext : AUDIO_EXTENSIONS) {
			if (path.endsWith(ext.toLowerCase(Locale.getDefault()))
					|| path.endsWith(ext.toUpperCase(Locale.getDefault()))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A null stream only logs a stack trace and returns null; otherwise the stream is closed in
	 * the finally block, and any error mid-read discards the partial list and returns null.
	 */
	public static ArrayList<Track> parseSongs(InputStream stream) {
		ArrayList<Track> list = null;
		if(stream == null){
			Exception exception = new Exception(TAG+" data can not null");
			exception.printStackTrace();
		}else{
			try {
				JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
				list = new ArrayList<Track>();
				reader.beginArray();
				while (reader.hasNext()) 
				{
					// Fields absent from an object keep these defaults: empty strings, type 0 and
					// null singerIds.
					String songId = "",full = "", songName = "",singerName = "",singer = "";
					String[] singerIds = null;
					int type = 0;
					reader.beginObject();
					while (reader.hasNext()) 
					{
						String name = reader.nextName();
						if (name.equals("songId")) {
							songId = reader.nextString();
						} else if (name.equals("type")) {
							type = reader.nextInt();
						} else if (name.equals("full")) {
							full = reader.nextString();
						}else if (name.equals("search")) {
							// "search" is read as "name|singer": "Hello|Adele" splits into both
							// parts, but "a|b|c" (3 parts) or "a|" (trailing empty dropped, 1
							// part) leave both empty.
							String search = reader.nextString();
							if(!search.equals("")){
								if(search.contains("|")){
									String[] datas = search.split("\\|+");
									if(datas!=null && datas.length==2){
										songName = datas[0];
										singerName = datas[1];
									}									
								}
							}
						}else if (name.equals("singer")) {
							singer = reader.nextString();
						}else if (name.equals("singerId")) {
							String singerIdStr = reader.nextString();
							// "12|34" becomes ["12","34"], while an empty string becomes a
							// one-element array holding "".
							singerIds = singerIdStr.split("\\|+");
						}else {
							// Unknown keys must be skipped so the reader stays positioned on the
							// next name.
							reader.skipValue();
						}
					}
					reader.endObject();
					Track songInfo = new Track();
					songInfo.key 	= songId;
					songInfo.type 	= type;
					songInfo.title 	= full;
					songInfo.searchTitle 	= songName;
					songInfo.searchSinger 	= singerName;
					songInfo.localName 	= "";
					songInfo.singer 	= singer;
					songInfo.singerIds 	= singerIds;
					list.add(songInfo);
				}
				reader.endArray();
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
				list = null;
			}finally{
				if (stream != null)
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		return list;
	}
	
	/**
	 * Returns null for empty input, invalid JSON or an empty array, so callers cannot tell "[]"
	 * from a failure.
	 */
	public static ArrayList<String> parseStringArray(String data) {
		ArrayList<String> results = null;
		if(!StringUtils.isEmpty(data)){
			try {
				data = data.trim();
				JSONArray jArray = new JSONArray(data);
				int length = jArray.length();
				if(length>0){
					results = new ArrayList<String>();
					for(int i = 0;i<length;i++){
						String name = jArray.getString(i);
						results.add(name);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				results = null;
			}
		}
		return results;
	}
	
	/**
	 * Each element needs integer x, y, img and delay; one bad element makes the whole result null.
	 */
	public static ArrayList<Item> parsePoints(String data) {
		ArrayList<Item> list = null;
		if(!StringUtils.isEmpty(data)){
			try {
				JSONArray jArray = new JSONArray(data);
				int length = jArray.length();
				if(length>0){
					list = new ArrayList<Item>();
					for(int i=0;i<length;i++){
						JSONObject jObject = jArray.getJSONObject(i);
						int x = jObject.getInt("x");
						int y = jObject.getInt("y");
						int img = jObject.getInt("img");
						int delay = jObject.getInt("delay");
						list.add(new Item(x, y, img, delay));
					}
					Logger.error(TAG, "===========>data="+list.size());
				}				
			} catch (Exception e) {
				e.printStackTrace();
				list = null;
			}
		}
		return list;
	}
	
	/**
	 * Only IOException is caught here, which includes malformed JSON; errors such as a non-numeric
	 * singerId or an unexpected token type propagate to the caller, though finally still closes
	 * the stream.
	 */
	public static ArrayList<SongFilter> parseSingers(InputStream stream) {
		ArrayList<SongFilter> list = null;
		if(stream == null){
			Exception exception = new Exception(TAG+" data can not null");
			exception.printStackTrace();
		}else{
			try {
				JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
				list = new ArrayList<SongFilter>();
				reader.beginArray();
				while (reader.hasNext()) 
				{
					String full = "",search = "", presentImg = "";
					int singerId=0;
					reader.beginObject();
					while (reader.hasNext()) 
					{
						String name = reader.nextName();
						if (name.equals("singerId")) {
							singerId = reader.nextInt();
						} else if (name.equals("full")) {
							full = reader.nextString();
						}else if (name.equals("search")) {
							search = reader.nextString();
						}else if (name.equals("presentImg")) {
							presentImg = reader.nextString();
						}
						else {
							reader.skipValue();
						}
					}
					reader.endObject();
					String singerName="";
					String genreTag ="";
					// Same split rule as parseSongs: "search" must hold exactly two parts, singer
					// name then genre tag, or both stay empty.
					if(!search.equals("")){
						if(search.contains("|")){
							String[] datas = search.split("\\|+");
							if(datas!=null && datas.length==2){
								singerName = datas[0];
								genreTag   = datas[1];
							}									
						}
					}
					SongFilter songFilter = new SongFilter();
					songFilter.categoryId=singerId;
					songFilter.title=full;
					songFilter.searchName = singerName;
					songFilter.genreTag = genreTag;
					songFilter.image = presentImg;
					
					list.add(songFilter);
				}
				reader.endArray();
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
				list = null;
			}finally{
				if (stream != null)
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		return list;
	}

	/**
	 * "songs" is optional; when present it is split on pipes, e.g. "s1|s2||s3" gives [s1, s2, s3],
	 * and when missing or empty genre.songs is left unset.
	 */
	public static ArrayList<Playlist> parseGenres(String data) {
		ArrayList<Playlist> list = null;
		if(!StringUtils.isEmpty(data)){
			try {
				data = data.trim();
				JSONArray jArray = new JSONArray(data);
				int length = jArray.length();
				if(length>0){
					list = new ArrayList<Playlist>();
					for(int i=0;i<length;i++){
						JSONObject jObject = jArray.getJSONObject(i);
						int genreId = jObject.getInt("genreId");
						String fullName = jObject.getString("fullName");
						String presentImg = jObject.getString("presentImg");
						String songSplit = "";
						if(jObject.opt("songs")!=null){
							songSplit = jObject.getString("songs");
						}						
						Playlist genre = new Playlist();
						genre.index=genreId;
						genre.title=fullName;
						genre.image=presentImg;
						if(!StringUtils.isEmpty(songSplit)){
							String[] songs = songSplit.split("\\|+");
							if(songs!=null && songs.length>0){
								genre.songs = new ArrayList<String>();
								Collections.addAll(genre.songs, songs);
							}
						}
						list.add(genre);
					}
				}				
			} catch (JSONException e) {
				e.printStackTrace();
				list = null;
			}
		}
		return list;
	}

	/**
	 * Objects whose "data" has fewer than four pipe-separated parts are skipped silently, so an
	 * input whose objects are all invalid yields an empty list rather than null.
	 */
	public static ArrayList<Option> parseKeyItems(String data) {
		ArrayList<Option> list = null;
		if(!StringUtils.isEmpty(data)){
			try {
				data = data.trim();
				JSONArray jArray = new JSONArray(data);
				int length = jArray.length();
				if(length>0){
					list = new ArrayList<Option>();
					for(int i=0;i<length;i++){
						JSONObject jObject = jArray.getJSONObject(i);
						int id = jObject.getInt("id");
						String dataInfo = jObject.getString("data");
						if(!StringUtils.isEmpty(dataInfo)){
							// Empty fields vanish under "\\|+", so "Key||1|1" gives only 3 parts
							// and is skipped; parts beyond the fourth are ignored.
							String[] datas = dataInfo.split("\\|+");
							if(datas!=null && datas.length>=4){
								String name = datas[0];
								String value = datas[1];
								String isVisible = datas[2];
								String isShow = datas[3];
								// Only the exact string "1" counts as true, e.g. "Volume|5|1|0"
								// gives visible true and show false.
								boolean visible = isVisible.equals("1") ? true : false;
								boolean show = isShow.equals("1") ? true : false;
								Option keySetting = new Option(id, name, value);
								keySetting.setVisible(visible);
								keySetting.setShow(show);
								list.add(keySetting);
							}							
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				list = null;
			}
		}
		return list;
	}
}
