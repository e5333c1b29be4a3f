package com.belnenex.emedia.server;

import android.net.Uri;

import com.belnenex.emedia.server.utils.ExpandableByteBuffer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Prefetches an image's encoded bytes into player.cache, keyed by the URI path. It tries the URL
 * first and the local file second, and decodes nothing.
 */
class ImageCacheLoader
        implements Runnable {

    final HTTPImagePlayer player;
    private volatile boolean cancelled;
    private Uri uri;
    private String url;

    ImageCacheLoader(HTTPImagePlayer player, Uri uri, String url) {
        this.player = player;
        this.uri = uri;
        this.url = url;
    }

    // Returns true when the image should be read from the local file instead.
    private boolean fetchFromUrl(String url) {
        boolean useFile = false;
        InputStream is = null;
        InputStream bis = null;
        HttpClient client = new DefaultHttpClient();
        try {
            HttpGet request = new HttpGet(url);
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                try {
                    is = response.getEntity().getContent();
                    bis = new BufferedInputStream(is);

                    // Bodies over 2 MiB (2,097,152 bytes) are skipped. Returning true sends the
                    // caller to the file, which applies the same limit. An unknown length (-1)
                    // passes.
                    if (response.getEntity().getContentLength() > 2 * 1024 * 1024) {
                        useFile = true;
                        return useFile;
                    }
                    ExpandableByteBuffer out = new ExpandableByteBuffer(10 * 1024);
                    byte[] bytes = new byte[4 * 1024];
                    while (true) {
                        int len = bis.read(bytes);
                        // Cancellation is checked between 4 KiB chunks, and a cancelled partial
                        // buffer is never stored.
                        if (len != -1 && !cancelled) {
                            out.write(bytes, 0, len);
                        } else {
                            break;
                        }
                    }
                    if (!cancelled) {
                        player.cache.put(uri.getPath(), out);
                    }
                    try {
                        bis.close();
                        is.close();
                        response.getEntity().consumeContent();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    useFile = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    useFile = true;
                }
            } else {
                useFile = true;
                return useFile;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            useFile = true;
        } catch (Exception e) {
            e.printStackTrace();
            useFile = true;
        } finally {
            // Releases the connection on every path, including a skipped or failed body.
            client.getConnectionManager().shutdown();
        }
        return useFile;
    }

    private void loadFromFile() {
        if (!cancelled) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(uri.getPath());
                // available() stands in for the file size. Files over 2 MiB leave nothing cached.
                if (is.available() > 2 * 1024 * 1024) {
                    return;
                }
                BufferedInputStream bis = new BufferedInputStream(is);
                ExpandableByteBuffer out = new ExpandableByteBuffer(10 * 1024);
                byte[] bytes = new byte[4 * 1024];
                while (true) {
                    int len = bis.read(bytes);
                    if (len != -1 && !cancelled) {
                        out.write(bytes, 0, len);
                    } else {
                        break;
                    }
                }

                if (!cancelled) {
                    player.cache.put(uri.getPath(), out);
                }
                bis.close();
            } catch (Exception e) {
            } finally {
                // If the FileInputStream constructor threw, is is null and the failed close is
                // swallowed.
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Only sets the flag. A read that is already blocked finishes its chunk before a loop sees it.
     */
    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        // Nothing is done when the path is already cached, so repeated prefetches of one image
        // load it once.
        if (player.cache.get(uri.getPath()) == null) {
            // With no URL the local file is the only source.
            boolean isLocal = true;
            if (url != null) {
                isLocal = fetchFromUrl(url);
            }

            if (isLocal) {
                loadFromFile();
            }
        }
    }
}
