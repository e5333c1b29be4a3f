/*
 * Loads a configuration XML file once per process and serves selected values from it. getInstance
 * builds the single instance on the first call. parse walks the document with a pull parser,
 * storing simple elements as text under their tag name and collecting list sections into nested
 * maps. The getters read from that map and return null for absent keys, except getServerFeatures,
 * which falls back to a fixed default.
 */
package com.belnenex.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServerConfig {
	private static ServerConfig instance;
	private HashMap values;
	/**
	 * A missing file or any exception while reading leaves an empty map, so the getters then
	 * return null or the default.
	 */
	private ServerConfig(final String configfile) {
		try {
			final File file = new File(configfile);
			if (file.exists()) {
				final InputStream inputStream = new FileInputStream(file);
				values = parse(inputStream);
				inputStream.close();
			} else {
				values = new HashMap();
			}
		} catch (Exception ex) {
			values = new HashMap();
		}
	}

	/**
	 * Synchronized so concurrent first calls create only one instance; the path passed on later
	 * calls is ignored.
	 */
	public static synchronized ServerConfig getInstance(final String configfile) {
		if (instance == null) {
			instance = new ServerConfig(configfile);
		}
		return instance;
	}

	private static HashMap parse(final InputStream inputStream) {
		final HashMap hashMap = new HashMap();
		try {
			final XmlPullParser xmlPullParser = XmlPullParserFactory
					.newInstance().newPullParser();
			xmlPullParser.setInput(inputStream, "utf-8");
			// Non-null while the parser is inside the matching section. Each item element adds to
			// whichever of these maps is open, and the section's closing tag stores the map under
			// the section name and resets it.
			HashMap apps = null;
			HashMap wifis = null;
			HashMap mimes = null;
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				try {
					final String name = xmlPullParser.getName();
					switch (eventType) {
					case XmlPullParser.START_TAG: {
						if ("device_prefix".equals(name)) {
							hashMap.put("device_prefix",
									xmlPullParser.nextText());
							break;
						} else if ("belnenex".equals(name)) {
							hashMap.put("belnenex", xmlPullParser.nextText());
							break;
						} else if ("airplay".equals(name)) {
							hashMap.put("airplay", xmlPullParser.nextText());
							break;
						} else if ("dlna".equals(name)) {
							hashMap.put("dlna", xmlPullParser.nextText());
							break;
						} else if ("desktop_bg".equals(name)) {
							hashMap.put("desktop_bg", xmlPullParser.nextText());
							break;
						} else if ("device_family_name".equals(name)) {
							hashMap.put("device_family_name",
									xmlPullParser.nextText());
							break;
						} else if ("apps_en".equals(name)
								|| "apps_zh".equals(name)) {
							apps = new HashMap();
							break;
						} else if ("item".equals(name)) {
							if (apps != null) {
								final AppEntry appEntry = new AppEntry();
								appEntry.background = xmlPullParser
										.getAttributeValue(null, "bg");
								appEntry.packageName = xmlPullParser
										.getAttributeValue(null,
												"package_name");
								appEntry.label = xmlPullParser.nextText();
								// Keyed by package name, so a later item with the same package
								// replaces the earlier one.
								apps.put(appEntry.packageName, appEntry);
							}
							if (wifis != null) {
								// The SSID, lowercased, is the key and the passwd attribute is the
								// value.
								wifis.put(xmlPullParser.getAttributeValue(
										null, "ssid").toLowerCase(),
										xmlPullParser.getAttributeValue(
												null, "passwd"));
							}
							if (mimes != null) {
								mimes.put(xmlPullParser.getAttributeValue(
										null, "extension")
										.toLowerCase(),
										xmlPullParser.getAttributeValue(
												null, "mime"));
								break;
							}
							break;
						} else if ("wifis_setting".equals(name)) {
							wifis = new HashMap();
							break;
						} else if ("welcome_bg".equals(name)) {
							hashMap.put("welcome_bg", xmlPullParser.nextText());
							break;
						} else if ("server_features".equals(name)) {
							hashMap.put(name, xmlPullParser.nextText());
							break;
						} else if ("wifi_bg".equals(name)) {
							hashMap.put("wifi_bg", xmlPullParser.nextText());
							break;
						} else if ("http_stream_mimes".equals(name)) {
							mimes = new HashMap();
							break;
						} else if ("show_all_apps".equals(name)) {
							// Stored as an Integer; non-numeric text is skipped and the key stays
							// absent.
							try {
								hashMap.put(name,
										Integer.valueOf(xmlPullParser
												.nextText()));
								break;
							} catch (Exception ex3) {
								break;
							}
						} else {
							break;
						}
					}
					case XmlPullParser.END_TAG: {
						if ("apps_en".equals(name) || "apps_zh".equals(name)) {
							hashMap.put(name, apps);
							apps = null;
							break;
						} else if ("wifis_setting".equals(name)) {
							hashMap.put(name, wifis);
							wifis = null;
							break;
						} else if ("http_stream_mimes".equals(name)) {
							hashMap.put(name, mimes);
							mimes = null;
							break;
						} else {
							break;
						}
					}
					}
					eventType = xmlPullParser.next();
				} catch (Exception ex) {
					// Any error partway through the document stops parsing but keeps what was read
					// so far.
					ex.printStackTrace();
					return hashMap;
				}
			}
		} catch (XmlPullParserException ex2) {
			ex2.printStackTrace();
		}
		return hashMap;
	}

	public String getDevicePrefix() {
		return (String) values.get("device_prefix");
	}

	public String getBelnenex() {
		return (String) values.get("belnenex");
	}

	public String getDeviceFamilyName() {
		return (String) values.get("device_family_name");
	}

	public String getServerFeatures() {
		String serverFeatures = (String) values.get("server_features");
		if (serverFeatures == null) {
			// Fallback when the config has no server_features element.
			serverFeatures = "0x0004";
		}
		return serverFeatures;
	}

	public HashMap getHttpStreamMimes() {
		// Map from extension to MIME type with lowercased extension keys, or null when the file
		// had no http_stream_mimes section.
		return (HashMap) values.get("http_stream_mimes");
	}
}
