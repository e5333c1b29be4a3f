/*
 * Turns the server's update XML into a flat map from the version, versionName, name, url and
 * detail element names to their text, ignoring other elements. A parse error partway through
 * returns the entries read so far, and a parser that cannot be created yields an empty map, so
 * callers must expect missing keys.
 */
package com.belnenex.update;

import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateInfoParser {
	public HashMap parse(final InputStream inputStream) {
		final HashMap hashMap = new HashMap();
		try {
			final XmlPullParser xmlPullParser = XmlPullParserFactory
					.newInstance().newPullParser();
			xmlPullParser.setInput(inputStream, "utf-8");
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				try {
					final String name = xmlPullParser.getName();
					switch (eventType) {
					case XmlPullParser.START_TAG: {
						if ("version".equals(name)) {
							// Must be an integer string, since UpdateManager compares it with the
							// installed versionCode.
							hashMap.put("version", xmlPullParser.nextText());
							break;
						} else if ("versionName".equals(name)) {
							hashMap.put("versionName", xmlPullParser.nextText());
							break;
						} else if ("name".equals(name)) {
							hashMap.put("name", xmlPullParser.nextText());
							break;
						} else if ("url".equals(name)) {
							hashMap.put("url", xmlPullParser.nextText());
							break;
						} else if ("detail".equals(name)) {
							hashMap.put("detail", xmlPullParser.nextText());
							break;
						} else {
							break;
						}
					}
					}
					eventType = xmlPullParser.next();
				} catch (Exception ex) {
					ex.printStackTrace();
					return hashMap;
				}
			}
		} catch (XmlPullParserException ex2) {
			ex2.printStackTrace();
		}
		return hashMap;
	}
}
