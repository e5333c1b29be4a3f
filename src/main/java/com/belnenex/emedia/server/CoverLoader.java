/*
 * Finds cover art for the current track on a background thread and hands it to the player's
 * handler. Sources are tried in order: art extracted by the player from the file, then a raw scan
 * of the file's bytes for a picture frame, then a per-folder cached JPEG, then an image file in
 * the track's folder. Bitmaps go out through coverBitmapRef with message 6, and files through
 * coverUri with message 3. cancel sets a volatile flag that is checked between stages and inside
 * the scan loops, so a cancelled loader stops posting results for a replaced track.
 */
package com.belnenex.emedia.server;

import android.graphics.Bitmap;
import android.net.Uri;

import com.belnenex.emedia.server.utils.Md5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class CoverLoader implements Runnable {
    /**
     * Written by cancel from another thread and read by run, hence volatile.
     */
    private volatile boolean cancelled;
    final AudioPlayer player;
    /**
     * Enables the raw byte scan of the file; when false, the loader goes straight from embedded
     * art to the folder lookups.
     */
    private boolean embedded;

    CoverLoader(AudioPlayer audioPlayer, boolean extractEmbedded) {
        this.player = audioPlayer;
        this.embedded = extractEmbedded;
    }

    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void run() {
        FileInputStream fileInputStream;
        try {
            this.player.coverBitmapRef.set(this.player.extractEmbeddedCover(this.player.filePath));
        } catch (IOException e) {
            e.printStackTrace();
            this.player.coverBitmapRef.set(null);
        }
        if (this.player.coverBitmapRef.get() != null && !this.cancelled) {
            this.player.handler.sendEmptyMessage(6);
        } else if (!this.cancelled) {
            String coverPath = "";
            // Set true below only when the scan has written a non-empty file.
            this.player.coverExtracted = false;
            if (this.embedded) {
                File file = new File(this.player.filePath);
                try {
                    fileInputStream = new FileInputStream(file);
                    // The starting byte count bounds the scan: the loops continue only while at
                    // least 19/20 of it remains unread, so only the first 5% of the file is
                    // searched. For a 10,000,000-byte file the bound is 9,500,000, which leaves
                    // about 500,000 bytes to scan.
                    int available = fileInputStream.available();
                    long currentTimeMillis = System.currentTimeMillis();
                    // Look for an "APIC" picture frame near the start of the file, for at most 800 ms
                    while (true) {
                        if (System.currentTimeMillis() - currentTimeMillis < 800) {
                            int read = fileInputStream.read();
                            if (read != -1 && !this.cancelled) {
                                coverPath = new StringBuilder(String.valueOf(this.player.cacheDir)).append("/").append(this.player.coverName).append(".jpg").toString();
                                // Bytes are matched one at a time. On a mismatch the consumed
                                // bytes are not rewound, and the outer loop carries on from the
                                // current position.
                                if (read == 65 && fileInputStream.read() == 80 && fileInputStream.read() == 73 && fileInputStream.read() == 67) {
                                    byte[] buffer = new byte[4];
                                    fileInputStream.read(buffer);
                                    // The next four bytes give the frame size as read by
                                    // AudioPlayer.readInt, and three more bytes after them are
                                    // skipped before the image data is sought.
                                    int frameSize = AudioPlayer.readInt(buffer, 0);
                                    fileInputStream.skip(3);
                                    do {
                                        read = fileInputStream.read();
                                        if (read == -1 || this.cancelled) {
                                            break;
                                        } else if (read == 0 && fileInputStream.read() == 0 && fileInputStream.read() == 0) {
                                            // The size must be positive and fit in what is left of
                                            // the file, or the scan stops without writing
                                            // anything.
                                            if (frameSize <= 0 || frameSize > fileInputStream.available()) {
                                                break;
                                            }
                                            buffer = new byte[frameSize];
                                            // read may return fewer bytes than asked, so only the
                                            // bytes actually read are written to the cache file.
                                            read = fileInputStream.read(buffer);
                                            FileOutputStream fileOutputStream = new FileOutputStream(coverPath);
                                            if (read > 0) {
                                                fileOutputStream.write(buffer, 0, read);
                                            }
                                            fileOutputStream.close();
                                            break;
                                        }
                                    } while (fileInputStream.available() >= (available * 19) / 20);
                                } else if (fileInputStream.available() >= (available * 19) / 20) {
                                    continue;
                                }
                            }
                        }
                        // Reached when the 800 ms run out, the file ends, the loader is cancelled,
                        // an APIC match has been processed, or less than 19/20 of the file
                        // remains.
                        break;
                    }
                    fileInputStream.close();
                    // A missing or empty file means the scan found nothing usable. Stream errors
                    // above also leave coverExtracted false.
                    File extractedFile = new File(coverPath);
                    if (extractedFile.exists() && extractedFile.length() > 0) {
                        // Here coverExtracted only marks that a non-empty extracted file exists.
                        this.player.coverExtracted = true;
                    } else {
                        this.player.coverExtracted = false;
                    }
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
            }
            if (this.player.coverExtracted && !this.cancelled) {
                this.player.coverUri = Uri.fromFile(new File(coverPath));
                this.player.handler.sendEmptyMessage(3);
            } else if (!this.cancelled) {
                // The cache name uses only the last segment of the folder path, so every track in
                // a folder shares one cached cover: a folder ending in "Album" maps to
                // $md5("Album")$.jpg.
                String[] split = this.player.folderName.split("/");
                File coverDir = new File(new StringBuilder(String.valueOf(this.player.cacheDir)).append("/cover").toString());
                if (!coverDir.exists()) {
                    coverDir.mkdirs();
                }
                File cachedCover = new File(coverDir, new StringBuilder("$").append(Md5Util.md5(split[split.length - 1])).append("$").append(".jpg").toString());
                // A missing or empty cache file triggers the search of the track's folder.
                if (!cachedCover.exists() || cachedCover.length() <= 0 || this.cancelled) {
                    File folder = new File(this.player.folderName);
                    if (folder.exists()) {
                        File[] listFiles = folder.listFiles();
                        if (listFiles != null) {
                            for (File entry : listFiles) {
                                String entryName = entry.getName().toLowerCase();
                                // Name matching is case-insensitive: "Cover.JPG" and
                                // "front_cover.png" both qualify.
                                if (entryName.contains("cover") && (entryName.endsWith(".jpg") || entryName.endsWith(".jpeg") || entryName.endsWith(".png") || entryName.endsWith(".bmp"))) {
                                    this.player.sourceName = new StringBuilder(String.valueOf(this.player.folderName)).append("/").append(entry.getName()).toString();
                                    // The decoded image is shown through message 6 before it is
                                    // written to the cache, so the display does not wait for the
                                    // write.
                                    this.player.coverBitmapRef.set(this.player.decodeThumbnail(this.player.sourceName));
                                    if (!this.cancelled) {
                                        this.player.handler.sendEmptyMessage(6);
                                    }
                                    FileOutputStream fileOutputStream = null;
                                    try {
                                        fileOutputStream = new FileOutputStream(cachedCover);
                                        ((Bitmap) this.player.coverBitmapRef.get()).compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                                        fileOutputStream.close();
                                        // Every path out of this block returns, so only the first
                                        // matching file in the listing is used. Failures during
                                        // the write are swallowed after the stream is closed.
                                        return;
                                    } catch (Exception e) {
                                        try {
                                            fileOutputStream.close();
                                            return;
                                        } catch (Exception closeError) {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    this.player.coverUri = Uri.fromFile(cachedCover);
                    this.player.handler.sendEmptyMessage(3);
                }
            }
        }
    }
}
