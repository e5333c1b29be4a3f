package com.belnenex.emedia.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
 * Loads the image at uri into player.currentBitmap from the cache, then the URL, then the local
 * file. Posts message 1 when done unless cancelled.
 */
class ImageDecodeTask implements Runnable {

    final HTTPImagePlayer player;
    private volatile boolean cancelled;
    private BufferedInputStream bis;
    private Uri uri;
    private String url;

    ImageDecodeTask(HTTPImagePlayer player, Uri uri, String url) {
        this.player = player;
        this.uri = uri;
        this.url = url;
    }

    /**
     * The stream passed in is read only for the bounds and then closed. The pixels come from a
     * second GET of the same URL, because the first stream is already consumed. The downsampled
     * result is cached as JPEG at quality 80, so later loads get the smaller image.
     */
    private Bitmap decodeScaled(InputStream is, String url) {
        Bitmap result = null;
        HttpClient client = new DefaultHttpClient();
        try {
            HttpGet request = new HttpGet(url);

            // set image max size
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            opt.inSampleSize = 1;
            BitmapFactory.decodeStream(is, null, opt);
            // Example: 4000x3000 gives ceil(3000/1280)=3 and ceil(4000/1280)=4, so inSampleSize is
            // 4, about 1000x750. The decoder may round it down to a power of two.
            int height = (int) Math.ceil(opt.outHeight / (float) 1280);
            int width = (int) Math.ceil(opt.outWidth / (float) 1280);
            // An image within 1280 px on both sides keeps inSampleSize 1.
            if (height > 1 || width > 1) {
                if (height > width) {
                    opt.inSampleSize = height;
                } else {
                    opt.inSampleSize = width;
                }
            }

            opt.inJustDecodeBounds = false;
            is.close();
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                is = response.getEntity().getContent();
                bis = new BufferedInputStream(is);
                result = BitmapFactory.decodeStream(bis, null, opt);
                if (result != null) {
                    ExpandableByteBuffer out = new ExpandableByteBuffer(10 * 1024);
                    result.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    player.cache.put(uri.getPath(), out);
                }
                bis.close();
                response.getEntity().consumeContent();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    // Returns true when the image should be read from the local file instead.
    private boolean fetchFromUrl(String url) {
        Bitmap result = null;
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

                    // Above 2.5 MiB (2,621,440 bytes) the body is not buffered and a downsampled
                    // copy is decoded instead. True, which means falling back to the file, is
                    // returned only when that yields no bitmap.
                    if (response.getEntity().getContentLength() > 2.5f * 1024 * 1024) {
                        result = decodeScaled(bis, url);
                        // A bitmap finished after cancel is recycled so the discarded task keeps
                        // no pixel memory.
                        if (cancelled && result != null) {
                            result.recycle();
                            result = null;
                        }
                        if (!cancelled) {
                            player.currentBitmap = result;
                        }
                        if (result == null) {
                            useFile = true;
                        }
                        return useFile;
                    }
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

                    // Bytes are cached only if they decode, so this path never stores undecodable
                    // data. Bytes that do not decode fall back to the file, as above.
                    if (!cancelled) {
                        result = player.bitmapLoader.decodeBuffer(out);
                        if (result != null) {
                            player.cache.put(uri.getPath(), out);
                        } else {
                            useFile = true;
                        }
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
                    useFile = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    useFile = true;
                    e.printStackTrace();
                }
            } else {
                useFile = true;
            }
        } catch (MalformedURLException e) {
            useFile = true;
            e.printStackTrace();
        } catch (Exception e) {
            useFile = true;
            e.printStackTrace();
        } finally {
            // Releases the connection on every path, including a non-OK or failed body.
            client.getConnectionManager().shutdown();
        }

        // Reached on every path without an early return, so a failed fetch leaves currentBitmap
        // null before the file fallback. A cancelled task leaves it to the newer one.
        if (!cancelled) {
            player.currentBitmap = result;
        }
        return useFile;
    }

    private void loadFromFile() {
        Bitmap result = null;
        if (!cancelled) {
            FileInputStream is = null;
            try {

                ExpandableByteBuffer out = new ExpandableByteBuffer(10 * 1024);

                try {
                    is = new FileInputStream(uri.getPath());
                    BufferedInputStream bis = new BufferedInputStream(is);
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
                        result = player.bitmapLoader.decodeBuffer(out);
                        if (result != null) {
                            player.cache.put(uri.getPath(), out);
                        }
                    }
                    bis.close();
                } catch (Exception e) {
                } finally {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }

                // When the raw bytes did not decode, decodeFile is tried. out is reset, the bitmap
                // is re-encoded into it as JPEG at quality 80, and the result is cached.
                if (!cancelled) {
                    if (result == null) {
                        result = player.bitmapLoader.decodeFile(uri.getPath());
                        if (result != null) {
                            out.reset();
                            result.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            player.cache.put(uri.getPath(), out);
                        }
                    }
                    player.currentBitmap = result;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Besides the flag, this closes the stream opened in decodeScaled so a blocked decode can end
     * early.
     */
    void cancel() {
        cancelled = true;
        if (bis != null) {
            try {
                bis.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void run() {

        // A task whose uri is no longer the player's current image does nothing, so it cannot
        // overwrite currentBitmap.
        if (uri.equals(player.imageUri)) {
            player.loading = true;
            // Zoom and rotation are reset before loading, so the new image starts unscaled and upright.
            player.scale = 1f;
            player.pendingRotation = 0;
            if (player.cache.get(uri.getPath()) != null) {
                Bitmap result = player.bitmapLoader.decodeBuffer((ExpandableByteBuffer) player.cache.get(uri.getPath()));
                // Cached bytes that fail to decode fall back to the file. Message 2 is posted only
                // if the player is not finished and the dialog is not showing.
                if (result == null) {
                    if (!player.finished && !player.progressDialog.isShowing()) {
                        player.handler.sendEmptyMessage(2);
                    }
                    result = player.bitmapLoader.decodeFile(uri.getPath());
                }
                player.currentBitmap = result;
            } else {
                if (!player.finished && !player.progressDialog.isShowing()) {
                    player.handler.sendEmptyMessage(2);
                }

                boolean isLocal = true;
                if (url != null) {
                    isLocal = fetchFromUrl(url);
                }

                if (isLocal) {
                    loadFromFile();
                }
            }

            // Cleared even when cancelled; only the completion message is suppressed.
            player.loading = false;
            if (!cancelled) {
                player.handler.sendEmptyMessage(1);
            }
        }
    }
}
