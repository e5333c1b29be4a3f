/*
 * Reads an LRC lyrics file into time-ordered LyricLine entries. The text encoding is picked from
 * the first bytes, with GBK when no known mark is found. Each [mm:ss] or [mm:ss.xx] tag maps a
 * time in milliseconds to the text after the tags. After the whole file is read, the entries are
 * sorted by time and copied into the list getLyrics returns. parseFile returns the artist tag
 * text, with "lrc" appended if reading failed.
 */
package com.belnenex.emedia.server.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LrcParser {
	private List<LyricLine> lyrics;
	private String artist;
	private long currentTime = 0;
	private String currentText = null;
	private LyricLine currentLine;
	/**
	 * Maps time in ms to text; a second tag at the same time replaces the earlier text.
	 */
	private Map<Long, String> lines = new HashMap<Long, String>();

	public LrcParser() {
		currentLine = new LyricLine(this);
		lyrics = new ArrayList<LyricLine>();
	}
	
	private long parseTimestamp(String str) {
		String[] arr = str.split ( ":" );
		int minutes = Integer.parseInt ( arr[0] );
		arr = arr[1].split ( "\\." );
		int seconds = Integer.parseInt ( arr[0] );
		int miniSeconds = arr.length > 1 ? Integer.parseInt ( arr[1] ) : 0;
		// Example: "01:23.45" gives 60000 + 23000 + 450 = 83450 ms, the fraction counting
		// hundredths; "01:23" gives 83000.
		return minutes * 60 * 1000 + seconds * 1000 + miniSeconds * 10;
	}

	public String parseFile(String fileName) {
		String outName = "";
		StringBuilder sb = new StringBuilder();
		File file = new File(fileName);
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			BufferedInputStream buf = new BufferedInputStream(inputStream);
			BufferedReader reader = null;
			// The first three bytes are peeked and the stream is rewound, so the chosen reader
			// still starts at the file's first byte.
			buf.mark(4);
			byte[] first3bytes = new byte[3];
			buf.read(first3bytes);
			buf.reset();
			if (first3bytes[0] == (byte) 0xEF && first3bytes[1] == (byte) 0xBB
					&& first3bytes[2] == (byte) 0xBF) {// utf-8
				reader = new BufferedReader(new InputStreamReader(buf, "utf-8"));
			} else if (first3bytes[0] == (byte) 0xFF
					&& first3bytes[1] == (byte) 0xFE) {
				reader = new BufferedReader(new InputStreamReader(buf,
						"unicode"));// UTF-16LE
			} else if (first3bytes[0] == (byte) 0xFE
					&& first3bytes[1] == (byte) 0xFF) {
				reader = new BufferedReader(new InputStreamReader(buf,
						"utf-16be"));// UTF-16BE
			} else if (first3bytes[0] == (byte) 0xFF
					&& first3bytes[1] == (byte) 0xFF) {
				reader = new BufferedReader(new InputStreamReader(buf,
						"utf-16le"));// UTF-16LE
			} else {
				reader = new BufferedReader(new InputStreamReader(buf, "GBK"));
			}

			String strLine = null;
			while ((strLine = reader.readLine()) != null) {

				if (strLine.startsWith("[ar:")) {
					// Drops the "[ar:" prefix and the closing bracket, so "[ar:Name]" gives
					// "Name"; each such line is appended to the result.
					artist = strLine.substring(4, strLine.length() - 1);
					sb.append(artist);
				}

				Pattern pattern = Pattern
						.compile("\\[(\\d{1,2}:\\d{1,2}\\.\\d{1,2})\\]|\\[(\\d{1,2}:\\d{1,2})\\]");
				Matcher matcher = pattern.matcher(strLine);
				currentText = "";
				// Each tag on a line maps to the same text: "[00:12.00][01:30.00]Hi" stores both
				// 12000 and 90000 as "Hi". The text is the last piece split off by the tags, or
				// empty if the line holds only tags.
				while (matcher.find()) {
					for (int i = 0, n = matcher.groupCount(); i <= n; i++) {
						String curStr = matcher.group(i);
						if (i == 1)
							currentTime = parseTimestamp(curStr != null ? curStr : matcher.group(2));
					}
					String newline = strLine;
					String[] strs = pattern.split(strLine);
					for (int i = 0; i < strs.length; i++) {
						if (i == strs.length - 1) {
							newline = strs[i];
							currentText = newline;
						}
					}
					lines.put(currentTime, currentText);
				}
			}
			List<Map.Entry<Long, String>> entryList = new ArrayList<Map.Entry<Long, String>>(lines.entrySet());
			Collections.sort(entryList, new TimeComparator(this));
			for (int i = 0; i < entryList.size(); i++) {
				if(entryList.get(i).getValue() !="") {
					currentLine.setText(entryList.get(i).getValue());
					currentLine.setTime(entryList.get(i).getKey());
					// A new LyricLine follows each add so that list entries never share one
					// object.
					lyrics.add(currentLine);
					currentLine = new LyricLine(this);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			sb.append("lrc");
			outName =sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			sb.append("lrc");
			outName =sb.toString();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		outName =sb.toString();
		return outName;
	}

	public List<LyricLine> getLyrics() {
		return lyrics;
	}
}
