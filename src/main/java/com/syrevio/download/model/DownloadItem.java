package com.syrevio.download.model;

/**
 * One queued download: the video, audio, song and lyrics urls of a track (any may be empty).
 */
public class DownloadItem {
	private int id;
	private String videoUrl;
	private String audioUrl;
	private String songUrl;
	private String lyricsUrl;

	public DownloadItem(int id, String video, String audio, String song, String lyrics) {
		this.id = id;
		this.videoUrl = video;
		this.audioUrl = audio;
		this.songUrl = song;
		this.lyricsUrl = lyrics;
	}

	public int getId() {
		return id;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public String getSongUrl() {
		return songUrl;
	}

	public String getLyricsUrl() {
		return lyricsUrl;
	}
}
