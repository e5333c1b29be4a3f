/*
 * Holds one lyric line: its start time in milliseconds, its text, and the LrcParser that created
 * it.
 */
package com.belnenex.emedia.server.utils;

public class LyricLine {
	private long time;
	private String text;
	final LrcParser parser;
	
	public LyricLine(LrcParser parser) {
		this.parser = parser;
	}
	
	public String getText() {
		return text;
	}
	public void setTime(long time) {
		this.time=time;
	}
	public void setText(String text) {
		this.text=text;
	}
	public long getTime() {
		return time;
	}
}
