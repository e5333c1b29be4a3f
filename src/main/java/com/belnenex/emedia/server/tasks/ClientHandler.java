/*
 * Runs one remote-control session over a client socket. run reads bytes from the socket and cuts
 * them into requests, each ending in an empty line, and hands each one to handleCommand, which
 * dispatches on the request's first line. Commands drive the static CifsServer's media players,
 * image manager, volume, Wi-Fi handler and activity launches. They also inject keys, pointers and
 * text through Instrumentation and vendor window-manager calls, and answer through the
 * ResponseWriter. Cursor, drag and touch-down fields keep their values from one request to the
 * next. When the stream ends or fails, run's finally block clears the session, hides the mouse,
 * unmounts any share and closes everything.
 */
package com.belnenex.emedia.server.tasks;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.IWindowManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.android.internal.view.IInputMethodManager;
import com.zalletia.escreen.ScreenCap;
import com.zalletia.belnenex.server.utils.RegistrationHelper;
import com.belnenex.emedia.server.AppListEncoder;
import com.belnenex.emedia.server.AudioPlayer;
import com.belnenex.emedia.server.CifsServer;
import com.belnenex.emedia.server.CopyRateActivity;
import com.belnenex.emedia.server.HTTPImagePlayer;
import com.belnenex.emedia.server.RadioPlayer;
import com.belnenex.emedia.server.VideoPlayer;
import com.belnenex.emedia.server.utils.AesCipher;
import com.belnenex.emedia.server.utils.DeviceCipher;
import com.belnenex.emedia.server.utils.ShellUtil;
import com.belnenex.emedia.server.utils.UrlCodec;
import com.belnenex.emedia.server.utils.VendorApi;
import com.belnenex.update.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * One instance serves one accepted socket. The constructor must finish before run starts, because
 * it opens the input stream and measures the screen size that every pointer path clamps against.
 */
public class ClientHandler implements Runnable {
    private static int sessionCount = 0;
    private Socket socket;
    /**
     * Set by close() or when a read returns end of stream; run's loop tests it before each
     * blocking read.
     */
    private boolean closed;
    private InputStream input;
    private ServerConfig serverConfig;
    private IWindowManager windowManager;
    private PackageManager packageManager;
    private Instrumentation instrumentation;
    private ResponseWriter sender;
    /**
     * Set once STARTIMAGEEVENT has captured a frame, so that run's cleanup knows to release the
     * capture.
     */
    private boolean screenCapturing;
    /**
     * True while a multi-finger touchpad gesture holds an injected pointer down at the cursor; a
     * single-finger release clears it and lifts that pointer.
     */
    private boolean dragging;
    /**
     * Latches once the current single-finger touch has qualified as a long press, so the
     * press-down is injected only once; a release resets it.
     */
    private boolean longPressed;
    /**
     * The value -1 in both coordinates means no drag origin is recorded. The touchpad path stores
     * the first finger point of a gesture here and measures later points as offsets from it.
     */
    private float dragStartX = -1.0F;
    private float dragStartY = -1.0F;
    /**
     * Committed mouse cursor position in screen pixels. Touchpad releases keep it within [0,
     * width-12] by [0, height-21]; the air-mouse and gyroscope commands overwrite it directly.
     */
    private float cursorX = 0.0F;
    private float cursorY = 0.0F;
    /**
     * Finger or cursor position at the last press-down, used for long-press detection and for the
     * extra launcher tap after a short release.
     */
    private float touchDownX = 0.0F;
    private float touchDownY = 0.0F;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Wall-clock time of the last press-down, used for the 500 ms long-press test and the 200 ms
     * tap test.
     */
    private long touchDownTime = 0L;
    /**
     * Time of the last injected move; moves are dropped until more than 55 ms have passed, so at
     * most about 18 are injected per second.
     */
    private long lastSendTime = 0L;
    /**
     * Static, so the most recently constructed handler's server is the one every handler and the
     * static isLauncherForeground use.
     */
    private static CifsServer cifsServer;
    /**
     * Holds a %s placeholder until auth fills it in with the client's host address. retryMount may
     * later replace it with a different folder, and cleanup unmounts whatever path it holds then.
     */
    private String mountPath = "/data/netfs/%s";
    /**
     * Template for retry mount folders; retryMount fills the %s with a random four-letter name.
     */
    private String sdcardMountFormat = "/data/netfs/sdcard/%s";
    /**
     * Client-side storage root sent by auth. It is stripped from file paths when building cache
     * file names under .esharecache/1080p.
     */
    private String storageRoot = "/mnt/sdcard";
    /**
     * Whether the last mount check found a non-empty directory; retryMount keeps trying only while
     * it is false.
     */
    private boolean mountOk;
    /**
     * Set by any mount attempt, so that run's cleanup unmounts and removes mountPath.
     */
    private boolean mountAttempted;
    /**
     * auth fills in the client's host and the port it sends; relative file paths from later
     * requests are appended to the result to build HTTP URLs.
     */
    private String httpBaseUrl = "http://%s:%s";
    /**
     * Music-stream volume saved when setMuted silences the stream; a volume key or the next
     * setMuted call restores it, and zero means nothing is saved.
     */
    private int savedVolume;
    /**
     * Chosen by SWICHEVENT: 1 treats TOUCHEVENT points as direct screen touches, and any other
     * value treats them as touchpad motion that moves the cursor.
     */
    private int inputMode = 0;
    /**
     * Flipped by each SETMUTEEVENT before setMuted is called.
     */
    private boolean muted = false;
    /**
     * Counts consecutive single-finger touchpad moves; the sixth in a row shows the mouse again
     * and resets the count.
     */
    private int moveCount = 0;
    private String currentHttpUrl;
    /**
     * Pixels per unit of tilt for the air mouse, so a tilt of 9.81 spans the whole screen width or
     * height. For example, a width of 1280 gives about 130.5 pixels per unit.
     */
    private float gyroScaleX = 0.0F;
    private float gyroScaleY = 0.0F;
    /**
     * Starts at -1 so that the first setSurface call, whatever its id, reaches the window manager.
     */
    private int surfaceId = -1;
    /**
     * Clamped cursor position at which the current multi-finger drag pressed down; the
     * single-finger release that ends the drag lifts the pointer here.
     */
    float lastCursorX = 0.0F;
    float lastCursorY = 0.0F;

    /**
     * Keeps the socket, writer and server, opens the input stream and finds the screen size. If
     * the stream cannot be opened, the error is printed and input stays null, so run's first read
     * throws and cleanup follows at once.
     */
    public ClientHandler(CifsServer server, ResponseWriter writer, Socket socket) {
        this.instrumentation = new Instrumentation();
        this.socket = socket;
        this.sender = writer;
        cifsServer = server;
        try {
            this.input = this.socket.getInputStream();
            // Asks for a 2048-byte socket receive buffer; run still reads in 1024-byte chunks.
            this.socket.setReceiveBufferSize(2048);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Settings read from a fixed system path; Openfile uses their HTTP stream MIME table to
        // decide whether a video plays over HTTP.
        this.serverConfig = ServerConfig.getInstance("/system/ecloud/eeshare_settings.xml");
        // Window manager binder that every VendorApi call for the mouse surface, the cursor and
        // the surface id goes through.
        this.windowManager = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        WindowManager windowManager = (WindowManager)server.getApplicationContext().getSystemService("window");
        Display display = windowManager.getDefaultDisplay();

        // Asks Display for its raw size by reflection. If those methods are missing or fail, the
        // sizes stay 0 and the metrics fallback below runs.
        try {
            Class displayClass = Class.forName("android.view.Display");
            Method rawHeightMethod = displayClass.getMethod("getRawHeight");
            Method rawWidthMethod = displayClass.getMethod("getRawWidth");
            this.screenHeight = (Integer)rawHeightMethod.invoke(display);
            this.screenWidth = (Integer)rawWidthMethod.invoke(display);
        } catch (Exception e) {
        }

        // Fallback when the raw size is unknown: use the display metrics, use 1280x720 if those
        // are zero, and never go below 1280 wide or 720 high. For example, metrics of 1024x600
        // become 1280x720. This floor applies only on this path, not to a raw size read by
        // reflection.
        if (this.screenWidth == 0 || this.screenHeight == 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            this.screenWidth = displayMetrics.widthPixels;
            this.screenHeight = displayMetrics.heightPixels;
            if (this.screenWidth == 0 || this.screenHeight == 0) {
                this.screenWidth = 1280;
                this.screenHeight = 720;
            }

            if (this.screenWidth < 1280) {
                this.screenWidth = 1280;
            }

            if (this.screenHeight < 720) {
                this.screenHeight = 720;
            }
        }

        this.packageManager = server.getPackageManager();
        // Each scale is computed once from the final screen size; the float division keeps the
        // fractional part.
        this.gyroScaleX = (float)this.screenWidth * 1.0F / 9.81F;
        this.gyroScaleY = (float)this.screenHeight * 1.0F / 9.81F;
    }

    /**
     * Writes the value as four little-endian bytes at the offset and returns the offset after them.
     */
    public static int putIntLittleEndian(byte[] buffer, int value, int offset) {
        // For example, value 0x01020304 at offset 0 stores 04, 03, 02, 01 in bytes 0 to 3 and
        // returns 4.
        buffer[offset + 3] = (byte)(value >> 24);
        buffer[offset + 2] = (byte)(value >> 16);
        buffer[offset + 1] = (byte)(value >> 8);
        buffer[offset + 0] = (byte)(value >> 0);
        return offset + 4;
    }

    /**
     * Injects a single-pointer event whose down time and event time are both now, marked as a
     * pointer source. Callers build a press from separate DOWN and UP calls. sendPointerSync
     * blocks until the event is delivered, and any failure is printed and ignored.
     */
    private void sendPointer(float x, float y, int action) {
        MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        motionEvent.setSource(InputDevice.SOURCE_CLASS_POINTER);

        try {
            this.instrumentation.sendPointerSync(motionEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles one request: the command name on the first line, its arguments on the following
     * CRLF-separated lines.
     */
    private void handleCommand(String command) {
        // A request with only a command line splits into one element and is ignored completely.
        // run strips the final CRLF pair, so "HeartBeat\r\nx\r\n" becomes ["HeartBeat", "x"].
        String[] lines = command.split("\r\n");
        if (lines.length > 1) {
            // Matched anywhere in the request, not only on the first line, and answered before the
            // dispatch below, so it can come in the same request as another command.
            if (command.indexOf("CheckACK") != -1) {
                this.sender.send("CheckACK online".getBytes());
            }

            if (lines[0].equals("getFeatures") && lines.length > 1) {
                this.sender.send(CifsServer.featuresInfo.getBytes());
            } else if (lines[0].equals("uninstallApp") && lines.length > 1) {
                cifsServer.uninstallPackage(lines[1].trim());
            } else if (lines[0].equals("sayHello") && lines.length > 1) {
                // Posts message 2 with the client's name to the server handler, and records the
                // name in the shared session map under this writer's client key; run's cleanup
                // removes that entry.
                Message message = new Message();
                message.what = 2;
                message.obj = lines[1];
                cifsServer.handler.sendMessage(message);
                CifsServer.sessions.put(this.sender.clientKey, lines[1]);
            } else if (lines[0].equals("sayByebye") && lines.length > 1) {
                Message message = new Message();
                message.what = 6;
                message.obj = lines[1];
                cifsServer.handler.sendMessage(message);
            } else if (lines[0].equals("auth") && lines.length > 1) {
                // auth needs at least three space-separated tokens: the storage root, then the
                // HTTP port. For example, "/mnt/sdcard 8080 x" sets storageRoot to /mnt/sdcard and
                // builds httpBaseUrl from the socket's host and port 8080.
                String[] authArgs = lines[1].split(" ");
                if (authArgs.length > 2) {
                    this.storageRoot = authArgs[0];
                    String hostAddress = this.socket.getInetAddress().getHostAddress();
                    // Both templates are formatted in place. A second auth therefore finds no
                    // placeholder left, and the paths keep the first client's host.
                    this.mountPath = String.format(this.mountPath, hostAddress);
                    this.httpBaseUrl = String.format(this.httpBaseUrl, hostAddress, authArgs[1]);
                    // The mount runs only when the registration status is 0; the directory check
                    // below runs either way.
                    if (RegistrationHelper.checkStatus(cifsServer) == 0) {
                        ShellUtil.mountEclnetfs(this.httpBaseUrl, this.mountPath);
                    }

                    // The flags are set optimistically, then checked after a 200 ms pause. A
                    // missing or empty directory counts as a failed mount.
                    File mountDir = new File(this.mountPath);
                    this.mountOk = true;
                    this.mountAttempted = true;

                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                    }

                    if (!mountDir.exists() || mountDir.listFiles().length == 0) {
                        this.mountOk = false;
                        System.out.println("mediacast:---mount_fail_msg: " + mountDir.getPath());
                        if (RegistrationHelper.checkStatus(cifsServer) == 0) {
                            // retryMount also runs only when the registration status is 0, and it
                            // may move mountPath to a new folder.
                            this.retryMount();
                        }
                    }
                }
            } else if (lines[0].equals("HeartBeat") && lines.length > 1) {
                // Keep-alive only, nothing to answer.
            } else if (lines[0].equals("serverinfo") && lines.length > 1) {
                this.sender.send(("version:" + cifsServer.versionCode).getBytes());
            } else if (lines[0].equals("CheckMounted") && lines.length > 1) {
                // Nothing to answer.
            } else if (lines[0].equals("OpenNetWorkFile") && lines.length > 1) {
                try {
                    String[] fileArgs = lines[1].split(" ");
                    String url = "";
                    // The URL comes from the second token of the first argument line. It is
                    // decrypted with AesCipher in pro mode, and with the device-key cipher
                    // otherwise.
                    if (CifsServer.proMode) {
                        url = AesCipher.decrypt("DECRYPTION_KEY_PLACEHOLDER", fileArgs[1]);
                    } else {
                        url = DeviceCipher.processWithDeviceKey(cifsServer, fileArgs[1]);
                    }

                    // The third token is the MIME type, and the title is the second token of the
                    // next line. Missing tokens throw, and the outer catch drops the whole
                    // request.
                    String mimeType = fileArgs[2];
                    String title = lines[2].split(" ")[1];
                    Intent intent = null;
                    // Only the part before the slash is tested. For example, "video/mp4" picks
                    // VideoPlayer, and "radio/x" picks RadioPlayer. A type without a slash throws
                    // in substring, and any other prefix opens nothing.
                    if (mimeType.substring(0, mimeType.indexOf("/")).contains("radio")) {
                        intent = new Intent(cifsServer, RadioPlayer.class);
                    } else if (mimeType.substring(0, mimeType.indexOf("/")).contains("video")) {
                        intent = new Intent(cifsServer, VideoPlayer.class);
                    }

                    if (intent != null) {
                        // Stops whatever the current player is playing before a new player
                        // activity is launched.
                        if (cifsServer.playerController != null) {
                            try {
                                cifsServer.playerController.stop();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The server is not an activity, so NEW_TASK is needed to start one from
                        // it; CLEAR_TOP reuses an existing player instance.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setDataAndType(Uri.parse(url), mimeType);
                        intent.putExtra("Title", title);

                        try {
                            cifsServer.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (lines[0].equals("Savefile") && lines.length > 1) {
                // The second token is the file's path relative to the share. It is turned into an
                // HTTP URL and into a decoded local path under the mount.
                String fileUrl = lines[1].split(" ")[1];
                this.currentHttpUrl = this.httpBaseUrl + fileUrl;
                String localPath = UrlCodec.decodePath(this.mountPath + fileUrl);
                // The last path segment becomes the file name inside the Upload folder. For
                // example, ".../pics/a.jpg" is saved as Upload/a.jpg.
                String fileName = localPath.split("/")[localPath.split("/").length - 1];
                String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
                File uploadDir = new File(externalStorage + "/Upload");
                if (!uploadDir.exists()) {
                    uploadDir.mkdirs();
                }

                // The copy activity starts only when the file is visible through the mount;
                // nothing is sent back otherwise.
                if (new File(localPath).exists()) {
                    Intent intent = new Intent(cifsServer, CopyRateActivity.class);
                    intent.putExtra("httpPath", this.currentHttpUrl);
                    intent.putExtra("sharePath", this.httpBaseUrl);
                    intent.putExtra("path", localPath);
                    intent.putExtra("newPath", uploadDir.getPath() + "/" + fileName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        cifsServer.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (lines[0].equals("Openfile") && lines.length > 1) {
                // The tokens are the relative path and then the MIME type. A token at index 3 is
                // an optional previous file, and one at index 4 an optional next file, used for
                // images.
                String[] fileArgs = lines[1].split(" ");
                String relativePath = fileArgs[1];
                String filePath = UrlCodec.decodePath(this.mountPath + relativePath);
                String mimeType = fileArgs[2];
                // When true, the generic launch at the end starts the chosen intent with the file
                // URI. Branches that already delivered the file another way set it to false.
                boolean isHandled = true;
                String category = "";

                try {
                    // The MIME prefix is processed with a fixed key and the device series, and the
                    // result is compared against fixed tokens below. If this fails, category stays
                    // empty, matches no token, and the request falls to the final else.
                    category = DeviceCipher.processWithFixedKey(cifsServer, RegistrationHelper.getSeries(cifsServer), mimeType.substring(0, mimeType.indexOf("/")));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent intent;
                // In the first category, VideoPlayer plays the file over HTTP when its extension
                // is in the stream MIME table. Otherwise the same VideoPlayer intent is launched
                // later with the local file URI by the generic step.
                if (category.contains("YPQNrRslw/7QHI2s582qKg==")) {
                    intent = new Intent(cifsServer, VideoPlayer.class);
                    HashMap streamMimes = this.serverConfig.getHttpStreamMimes();
                    String fileName = UrlCodec.decodePath(fileArgs[1]).toLowerCase();
                    // The extension keeps its dot and is lower-cased. For example, "Movie.MKV"
                    // gives ".mkv", and a name without a dot gives "".
                    String extension = fileName.lastIndexOf(".") == -1 ? "" : fileName.toLowerCase().substring(fileName.lastIndexOf("."));
                    if (streamMimes != null && streamMimes.get(extension) != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setDataAndType(Uri.parse(this.httpBaseUrl + fileArgs[1]), mimeType);

                        try {
                            cifsServer.startActivity(intent);
                            isHandled = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (category.contains("zXck8TkqKrj3uOmQqojCuw==")) {
                    // If the current player's data source contains "audio" and AudioPlayer is
                    // active, the new file is fed to that player. Otherwise an AudioPlayer
                    // activity is launched by the generic step.
                    boolean audioPlaying = false;

                    try {
                        if (cifsServer.playerController != null && cifsServer.playerController.getDataSource().contains("audio")) {
                            audioPlaying = true;
                        } else {
                            audioPlaying = false;
                        }
                    } catch (Exception e) {
                    }

                    if (audioPlaying && AudioPlayer.isActive) {
                        intent = null;
                        try {
                            cifsServer.playerController.setDataSource(this.mountPath + fileArgs[1], true);
                            isHandled = false;
                        } catch (Exception e) {
                        }
                    } else {
                        intent = new Intent(cifsServer, AudioPlayer.class);
                        isHandled = true;
                    }
                } else if (category.contains("vHCXd2XiMdCoemmN48AiXQ==")) {
                    // Office and PDF files are offered to four fixed viewer components in turn,
                    // each tried only if the one before failed to start. The later tries first
                    // post message 3 with the file name. Any other file of this category gets a
                    // plain VIEW intent.
                    intent = new Intent("android.intent.action.VIEW");
                    String lowerPath = filePath.toLowerCase();
                    if (lowerPath.endsWith(".doc") || lowerPath.endsWith(".xls") || lowerPath.endsWith(".ppt") || lowerPath.endsWith(".pdf") || lowerPath.endsWith(".docx") || lowerPath.endsWith(".xlsx") || lowerPath.endsWith(".pptx")) {
                        // Try the known office viewers one after another.
                        ComponentName component = new ComponentName("cn.wps.moffice", "cn.wps.moffice.documentmanager.PreStartActivity");
                        intent.setComponent(component);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setDataAndType(Uri.fromFile(new File(filePath)), mimeType);
                        boolean launched = true;

                        try {
                            cifsServer.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            launched = false;
                        }

                        // Second viewer, tried with the same intent, flags and data; only the
                        // component changes.
                        if (!launched) {
                            component = new ComponentName("cn.wps.moffice_i18n_hd", "cn.wps.moffice.documentmanager.PreStartActivity");
                            intent.setComponent(component);
                            launched = true;

                            try {
                                Message message = cifsServer.handler.obtainMessage(3);
                                message.obj = (new File(filePath)).getName();
                                cifsServer.handler.sendMessage(message);
                                cifsServer.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                launched = false;
                            }
                        }

                        // Third viewer, tried the same way.
                        if (!launched) {
                            component = new ComponentName("cn.wps.moffice_i18n", "cn.wps.moffice.documentmanager.PreStartActivity");
                            intent.setComponent(component);
                            launched = true;

                            try {
                                Message message = cifsServer.handler.obtainMessage(3);
                                message.obj = (new File(filePath)).getName();
                                cifsServer.handler.sendMessage(message);
                                cifsServer.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                launched = false;
                            }
                        }

                        // Last try: one package with a separate activity for each document family,
                        // chosen by extension. Every extension accepted above matches one of these
                        // branches.
                        if (!launched) {
                            if (lowerPath.endsWith(".pdf")) {
                                component = new ComponentName("com.tf.thinkdroid.sg", "com.tf.thinkdroid.pdf.TfpStartActivity");
                            } else if (lowerPath.endsWith(".doc") || lowerPath.endsWith(".docx")) {
                                component = new ComponentName("com.tf.thinkdroid.sg", "com.tf.thinkdroid.write.viewer.HdWriteViewerActivity");
                            } else if (lowerPath.endsWith(".ppt") || lowerPath.endsWith(".pptx")) {
                                component = new ComponentName("com.tf.thinkdroid.sg", "com.tf.thinkdroid.show.HdShowViewActivity");
                            } else if (lowerPath.endsWith(".xls") || lowerPath.endsWith(".xlsx")) {
                                component = new ComponentName("com.tf.thinkdroid.sg", "com.tf.thinkdroid.cal.TfpStartActivity");
                            }

                            intent.setComponent(component);
                            launched = true;

                            try {
                                Message message = cifsServer.handler.obtainMessage(3);
                                message.obj = (new File(filePath)).getName();
                                cifsServer.handler.sendMessage(message);
                                cifsServer.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                launched = false;
                            }
                        }

                        // If every viewer failed, a fresh VIEW intent lets the system pick a
                        // handler in the generic step. If one started, the generic launch is
                        // skipped.
                        if (!launched) {
                            intent = new Intent("android.intent.action.VIEW");
                        } else {
                            isHandled = false;
                        }
                    } else {
                        intent = new Intent("android.intent.action.VIEW");
                    }
                } else if (category.contains("iRJtOtSgonDQltLspSGFnQ==")) {
                    // For this category a fixed reader component is started after posting message
                    // 3 with the file name. If it fails to start, a plain VIEW intent is used
                    // instead.
                    intent = new Intent("android.intent.action.VIEW");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ComponentName readerComponent = new ComponentName("com.qq.reader", "com.qq.reader.TypeContext");
                    intent.setComponent(readerComponent);
                    boolean launched = true;

                    try {
                        Message message = cifsServer.handler.obtainMessage(3);
                        message.obj = (new File(filePath)).getName();
                        cifsServer.handler.sendMessage(message);
                        cifsServer.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        launched = false;
                    }

                    if (!launched) {
                        intent = new Intent("android.intent.action.VIEW");
                    }
                } else if (category.contains("SGN9RAtBZQTPwE8HsI2uPA==")) {
                    // For images, the neighbour paths and their HTTP URLs are worked out here, and
                    // a pre-scaled copy from the client's cache is preferred for each of them.
                    String prePath = null;
                    String cachePath = null;
                    String prePathHttp = null;
                    String mediaPathHttp = this.httpBaseUrl + fileArgs[1];
                    String nextPathHttp = null;

                    // Prefer the pre-scaled copy in the client's cache folder when it exists.
                    try {
                        // Cache file name example: with storageRoot "/mnt/sdcard" and file
                        // "/mnt/sdcard/DCIM/a.jpg", the root is removed and slashes become '$'.
                        // That gives mountPath + "/mnt/sdcard/.esharecache/1080p/$DCIM$a.jpg".
                        cachePath = this.mountPath + this.storageRoot + "/.esharecache/1080p/" + UrlCodec.decodePath(fileArgs[1]).replace(this.storageRoot, "").replace("/", "$");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // When the cached copy exists, both the local path and the HTTP URL switch to
                    // it; the HTTP path is encoded again with UrlCodec.
                    if (new File(cachePath).exists()) {
                        mediaPathHttp = this.httpBaseUrl + UrlCodec.encodePath(this.storageRoot + "/.esharecache/1080p/" + UrlCodec.decodePath(fileArgs[1]).replace(this.storageRoot, "").replace("/", "$"));
                        filePath = cachePath;
                    }

                    // Exactly five tokens mean the request carries previous and next neighbours.
                    // Either may be empty, and then its paths stay null.
                    if (fileArgs.length == 5) {
                        String preCachePath = null;
                        if (!TextUtils.isEmpty(fileArgs[3])) {
                            String preMountPath = this.mountPath + fileArgs[3];
                            prePathHttp = this.httpBaseUrl + fileArgs[3];
                            prePath = UrlCodec.decodePath(preMountPath);

                            try {
                                preCachePath = this.mountPath + this.storageRoot + "/.esharecache/1080p/" + UrlCodec.decodePath(fileArgs[3]).replace(this.storageRoot, "").replace("/", "$");
                            } catch (Exception e) {
                            }

                            // The previous neighbour's cached copy replaces both its local path
                            // and its URL when present.
                            if (new File(preCachePath).exists()) {
                                prePathHttp = this.httpBaseUrl + UrlCodec.encodePath(this.storageRoot + "/.esharecache/1080p/" + UrlCodec.decodePath(fileArgs[3]).replace(this.storageRoot, "").replace("/", "$"));
                                prePath = preCachePath;
                            }
                        }

                        String nextPath;
                        if (!TextUtils.isEmpty(fileArgs[4])) {
                            String nextMountPath = this.mountPath + fileArgs[4];
                            nextPathHttp = this.httpBaseUrl + fileArgs[4];
                            String decodedNextPath = UrlCodec.decodePath(nextMountPath);
                            nextPath = null;

                            try {
                                nextPath = this.mountPath + this.storageRoot + "/.esharecache/1080p/" + UrlCodec.decodePath(fileArgs[4]).replace(this.storageRoot, "").replace("/", "$");
                            } catch (Exception e) {
                            }

                            // Unlike the previous neighbour, nextPath starts as the cache path and
                            // reverts to the decoded mounted path only when no cached copy exists.
                            if (new File(nextPath).exists()) {
                                nextPathHttp = this.httpBaseUrl + UrlCodec.encodePath(this.storageRoot + "/.esharecache/1080p/" + UrlCodec.decodePath(fileArgs[4]).replace(this.storageRoot, "").replace("/", "$"));
                            } else {
                                nextPath = decodedNextPath;
                            }
                        } else {
                            nextPath = null;
                        }

                        // When the server has a media manager, it shows the image with its
                        // neighbours and the activity launch is skipped. The HTTPImagePlayer
                        // intent below is still built, and is used only if that call fails or
                        // there is no manager.
                        if (cifsServer.mediaManager != null) {
                            try {
                                cifsServer.mediaManager.showMedia(filePath, prePath, nextPath, mediaPathHttp, prePathHttp, nextPathHttp);
                                isHandled = false;
                            } catch (Exception e) {
                            }
                        }

                        // Only the neighbour extras that are known are added, so the player can
                        // tell which neighbours exist.
                        intent = new Intent(cifsServer, HTTPImagePlayer.class);
                        if (prePath != null) {
                            intent.putExtra("prePath", prePath);
                        }

                        if (nextPath != null) {
                            intent.putExtra("nextPath", nextPath);
                        }

                        if (prePathHttp != null) {
                            intent.putExtra("httpprePath", prePathHttp);
                        }

                        if (nextPathHttp != null) {
                            intent.putExtra("httpnextPath", nextPathHttp);
                        }

                        intent.putExtra("httpPath", mediaPathHttp);
                    } else {
                        // Without neighbour tokens, the single image goes to the media manager's
                        // openUrl, or else to HTTPImagePlayer.
                        if (cifsServer.mediaManager != null) {
                            try {
                                cifsServer.mediaManager.openUrl(filePath, mediaPathHttp);
                                isHandled = false;
                            } catch (Exception e) {
                            }
                        }

                        intent = new Intent(cifsServer, HTTPImagePlayer.class);
                        intent.putExtra("httpPath", mediaPathHttp);
                    }
                } else {
                    // Any other category posts message 3 with the file name and falls back to a
                    // VIEW intent.
                    intent = new Intent("android.intent.action.VIEW");
                    Message message = cifsServer.handler.obtainMessage(3);
                    message.obj = (new File(filePath)).getName();
                    cifsServer.handler.sendMessage(message);
                }

                // The generic launch pairs the chosen intent with the local file URI and the
                // client's MIME type.
                if (isHandled) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setDataAndType(Uri.fromFile(new File(filePath)), mimeType);

                    try {
                        cifsServer.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (lines[0].equals("MediaControl") && lines.length > 1) {
                // The first token is processed like the Openfile category and compared against
                // fixed tokens in this order. A few commands are matched by their plain name
                // instead. If processing fails, token is empty, and only the plain-name branches
                // can match.
                String[] controlArgs = lines[1].split(" ");
                String token = "";

                try {
                    token = DeviceCipher.processWithFixedKey(cifsServer, RegistrationHelper.getSeries(cifsServer), controlArgs[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (token.contains("UDME7VvE0WlmkLzQMl6hvw==")) {
                    if (cifsServer.playerController != null) {
                        try {
                            cifsServer.playerController.pause();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (token.contains("55M0S+8N0FM4px7QMvQW4A==")) {
                    if (cifsServer.playerController != null) {
                        try {
                            cifsServer.playerController.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (token.contains("z71NcFt7VipYR7gtJtnUDg==")) {
                    if (cifsServer.playerController != null) {
                        try {
                            cifsServer.playerController.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (token.contains("L3V4YGVomZupqFvX5go0Wg==")) {
                    if (cifsServer.playerController != null) {
                        try {
                            cifsServer.playerController.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (token.contains("KEXxyfVgrCSGBAyAIb1kSw==")) {
                    if (cifsServer.playerController != null) {
                        try {
                            // Seeks to the position given in the second token; a missing or
                            // non-numeric token is caught and printed.
                            cifsServer.playerController.seekTo(Integer.valueOf(controlArgs[1]).intValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (token.contains("Rg5ZdAuuvdj0N9A36WVuKA==")) {
                    // This reply is the bare number, while the plain-name variant below adds a
                    // prefix. For example, position 1500 is sent as "1500" here and as
                    // "CurrentPosition:1500" there. With no player, 0 is sent.
                    int position = 0;
                    if (cifsServer.playerController != null) {
                        try {
                            position = cifsServer.playerController.getPosition();
                        } catch (Exception e) {
                        }
                    }

                    this.sender.send(String.valueOf(position).getBytes());
                } else if (controlArgs[0].contains("getCurrentPosition")) {
                    int position = 0;
                    if (cifsServer.playerController != null) {
                        try {
                            position = cifsServer.playerController.getPosition();
                        } catch (Exception e) {
                        }
                    }

                    this.sender.send(("CurrentPosition:" + position).getBytes());
                } else if (controlArgs[0].contains("getCurrentVolume")) {
                    // The volume string comes from the server, not from the player.
                    this.sender.send(("CurrentVolume:" + cifsServer.getVolumeString()).getBytes());
                } else if (token.contains("anpBMRDkjf39t2uPgH7fNQ==")) {
                    try {
                        // The same number goes to the server volume and to the current player. A
                        // missing or non-numeric value drops the request silently.
                        int volume = Integer.valueOf(controlArgs[1]);
                        cifsServer.setVolume(volume);
                        if (cifsServer.playerController != null) {
                            try {
                                cifsServer.playerController.setVolume(volume);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                    }
                } else if (token.contains("glltuPLguGTVFQ+7B4Xfeg==")) {
                    // Sends the server's stored volume information unchanged.
                    this.sender.send(cifsServer.volumeInfo.getBytes());
                } else if (token.contains("nrFJ/5zvjCxzJXNtYPTbBQ==")) {
                    // Only RemoteException is caught here, and the duration stays 0 without a
                    // player.
                    int duration = 0;
                    if (cifsServer.playerController != null) {
                        try {
                            duration = cifsServer.playerController.getDuration();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    this.sender.send(String.valueOf(duration).getBytes());
                } else if (controlArgs[0].contains("getMediaDuration")) {
                    int duration = 0;
                    if (cifsServer.playerController != null) {
                        try {
                            duration = cifsServer.playerController.getDuration();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    this.sender.send(("MediaDuration:" + duration).getBytes());
                }
            } else if (lines[0].equals("ImageControl") && lines.length > 1) {
                // ImageControl uses the same token scheme as MediaControl, but its commands go to
                // the media manager.
                String[] controlArgs = lines[1].split(" ");
                String token = "";

                try {
                    token = DeviceCipher.processWithFixedKey(cifsServer, RegistrationHelper.getSeries(cifsServer), controlArgs[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (token.contains("EkeJMHBL2cFd41nzQZ1bcw==")) {
                    if (cifsServer.mediaManager != null) {
                        try {
                            // Position and rotation are applied only when exactly three numbers
                            // follow the token; any other count is ignored.
                            if (controlArgs.length == 4) {
                                float first = Float.valueOf(controlArgs[1]);
                                float second = Float.valueOf(controlArgs[2]);
                                float third = Float.valueOf(controlArgs[3]);
                                cifsServer.mediaManager.setPosition(first, second, third);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (token.contains("qMVRWZYha7LlKjmFYFuShA==")) {
                    if (cifsServer.mediaManager != null) {
                        try {
                            if (controlArgs.length == 4) {
                                float first = Float.valueOf(controlArgs[1]);
                                float second = Float.valueOf(controlArgs[2]);
                                float third = Float.valueOf(controlArgs[3]);
                                cifsServer.mediaManager.setRotation(first, second, third);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (token.contains("tvYCHMoY1u2YynHMknj5Ww==")) {
                    // "a" is sent as the state when there is no media manager or getState fails.
                    String imageInfo = "a";
                    if (cifsServer.mediaManager != null) {
                        try {
                            imageInfo = cifsServer.mediaManager.getState();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    this.sender.send(imageInfo.getBytes());
                } else if (token.contains("9l5cdGE+G0gpsR/WSbHkWA==")) {
                    // The seek value must be an integer; anything else is printed and ignored.
                    if (cifsServer.mediaManager != null) {
                        try {
                            int value = Integer.valueOf(controlArgs[1]);
                            cifsServer.mediaManager.seekTo(value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (token.contains("UDME7VvE0WlmkLzQMl6hvw==")) {
                    if (cifsServer.mediaManager != null) {
                        try {
                            cifsServer.mediaManager.pause();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (token.contains("zXtn9gyUzMwC8QrFItsEiA==")) {
                    if (cifsServer.mediaManager != null) {
                        try {
                            cifsServer.mediaManager.resume();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (token.contains("L3V4YGVomZupqFvX5go0Wg==") && cifsServer.mediaManager != null) {
                    try {
                        cifsServer.mediaManager.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (lines[0].equals("CopyControl") && lines.length > 1) {
                String[] controlArgs = lines[1].split(" ");
                String token = "";

                try {
                    token = DeviceCipher.processWithFixedKey(cifsServer, RegistrationHelper.getSeries(cifsServer), controlArgs[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The copy status text is sent back. It is empty when no copy callback is
                // registered or the call fails.
                if (token.contains("qx+4wbvc9/exF2PvA/KmKQ==")) {
                    String text = "";
                    if (cifsServer.copyCallback != null) {
                        try {
                            text = cifsServer.copyCallback.getStatus();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    this.sender.send(text.getBytes());
                }
            } else if (lines[0].equals("ScreenCap") && lines.length > 1) {
                String[] capArgs = lines[1].split(" ");
                // "finish" notifies the screen-capture callback and stops the worker; "start" and
                // "stop" start and shut down the worker. Any other word is ignored.
                if (capArgs[0].equals("finish")) {
                    if (cifsServer.screenCapCallback != null) {
                        try {
                            cifsServer.screenCapCallback.onStart();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    cifsServer.stopWorker();
                } else if (capArgs[0].equals("start")) {
                    cifsServer.startWorker();
                } else if (capArgs[0].equals("stop")) {
                    cifsServer.shutdownWorker();
                }
            } else if (lines[0].equals("KEYEVENT")) {
                // The first token is a decimal key code. A malformed code is printed and no key is
                // sent.
                String[] keyArgs = lines[1].split(" ");

                try {
                    int keyCode = Integer.parseInt(keyArgs[0], 10);
                    // Volume keys restore the volume saved when muting.
                    if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && this.savedVolume > 0) {
                        cifsServer.setVolume(this.savedVolume);
                        this.savedVolume = 0;
                    }

                    this.sendKey(keyCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (lines[0].equals("SLIDEEVENT")) {
                // A request can hold several slide events, each starting with the SLIDEEVENT
                // marker. Each chunk splits into a remainder of the marker line, the direction,
                // the action and the points. For example, "\r\n0\r\n2\r\n{1,2}\r\n" gives ["",
                // "0", "2", "{1,2}"].
                String[] events = command.split("SLIDEEVENT");

                for (int i = 1; i < events.length; ++i) {
                    String[] eventLines = events[i].split("\r\n");
                    if (eventLines.length > 3 && eventLines[1] != null) {
                        // A non-numeric direction or action throws out of handleCommand. Nothing
                        // here catches it, so it ends run's read loop.
                        int direction = Integer.parseInt(eventLines[1]);
                        int action = this.parseAction(eventLines[2]);
                        if (action != -1) {
                            ArrayList points = this.parsePoints(eventLines[3]);
                            if (points.size() > 0) {
                                PointF[] slidePoints = new PointF[points.size()];

                                for (int index = 0; index < points.size(); ++index) {
                                    slidePoints[index] = new PointF();
                                    // Direction 0 takes x from the points and keeps the cursor's
                                    // y, and direction 1 does the reverse. For example, direction
                                    // 0 with point {300,50} and cursorY 400 injects (300,400). Any
                                    // other direction leaves each point at (0,0).
                                    if (direction == 0) {
                                        slidePoints[index].x = ((PointF)points.get(index)).x;
                                        slidePoints[index].y = this.cursorY;
                                    } else if (direction == 1) {
                                        slidePoints[index].x = this.cursorX;
                                        slidePoints[index].y = ((PointF)points.get(index)).y;
                                    }

                                    // Each point is kept inside [0, width-1] by [0, height-1]
                                    // before injection.
                                    if (slidePoints[index].x < 0.0F) {
                                        slidePoints[index].x = 0.0F;
                                    }

                                    if (slidePoints[index].y < 0.0F) {
                                        slidePoints[index].y = 0.0F;
                                    }

                                    if (slidePoints[index].x >= (float)this.screenWidth) {
                                        slidePoints[index].x = (float)(this.screenWidth - 1);
                                    }

                                    if (slidePoints[index].y >= (float)this.screenHeight) {
                                        slidePoints[index].y = (float)(this.screenHeight - 1);
                                    }
                                }

                                this.sendPointers(slidePoints, action);
                            }
                        }
                    }
                }
            } else if (lines[0].equals("MIRRORTOUCHEVENT")) {
                // Mirror touches use the absolute points from the client. The server's pending
                // check is cancelled, surface 1 is selected, the cursor surface moves to the first
                // point, and all points are injected as one multi-pointer event. No check is
                // scheduled again afterwards.
                String[] events = command.split("MIRRORTOUCHEVENT");
                cifsServer.cancelCheck();
                this.setSurface(1);
                int i = 1;

                while (i < events.length) {
                    String[] eventLines = events[i].split("\r\n");
                    if (eventLines.length > 2) {
                        int action = this.parseAction(eventLines[1]);
                        if (action != -1) {
                            ArrayList points = this.parsePoints(eventLines[2]);
                            if (points.size() > 0) {
                                float x = ((PointF)points.get(0)).x;
                                float y = ((PointF)points.get(0)).y;
                                this.setMouseVisible(true);
                                if (this.isInjectAllowed()) {
                                    try {
                                        VendorApi.call(this.windowManager, "moveMouseSurface", (int)x, (int)y);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                PointF[] touchPoints = new PointF[points.size()];

                                for (int index = 0; index < points.size(); ++index) {
                                    touchPoints[index] = new PointF();
                                    touchPoints[index].x = ((PointF)points.get(index)).x;
                                    touchPoints[index].y = ((PointF)points.get(index)).y;
                                }

                                this.sendPointers(touchPoints, action);
                            }
                        }
                    }

                    ++i;
                }
            } else if (lines[0].equals("TOUCHEVENT")) {
                // TOUCHEVENT requests hold one or more touch events, each with an action and a
                // point list. They are read either as direct touches or as touchpad motion,
                // depending on inputMode. Any pending server check is cancelled first and
                // scheduled again at the end.
                String[] events = command.split("TOUCHEVENT");
                cifsServer.cancelCheck();
                int i = 1;

                while (i < events.length) {
                    String[] eventLines = events[i].split("\r\n");
                    if (eventLines.length > 2) {
                        int action = this.parseAction(eventLines[1]);
                        if (action != -1) {
                            ArrayList points = this.parsePoints(eventLines[2]);
                            if (points.size() > 0) {
                                float x = ((PointF)points.get(0)).x;
                                float y = ((PointF)points.get(0)).y;
                                // Direct mode: the points are screen coordinates, injected as they
                                // are, with the cursor surface following the first point.
                                if (this.inputMode == 1) {
                                    // Direct touch mode: points are screen coordinates.
                                    this.setMouseVisible(true);
                                    if (action == 0) {
                                        this.touchDownX = ((PointF)points.get(0)).x;
                                        this.touchDownY = ((PointF)points.get(0)).y;
                                    }

                                    if (this.isInjectAllowed()) {
                                        try {
                                            VendorApi.call(this.windowManager, "moveMouseSurface", (int)x, (int)y);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    PointF[] touchPoints = new PointF[points.size()];

                                    for (int index = 0; index < points.size(); ++index) {
                                        touchPoints[index] = new PointF();
                                        touchPoints[index].x = ((PointF)points.get(index)).x;
                                        touchPoints[index].y = ((PointF)points.get(index)).y;
                                    }

                                    this.sendPointers(touchPoints, action);
                                    // On release while the launcher is in front, a touch that
                                    // moved at most 10 px, with its first point at y 600 or less,
                                    // gets an extra tap at the down point. For example, down at
                                    // (100,200) and up at (105,203) adds DOWN and UP at (100,200).
                                    if (action == 1 && isLauncherForeground()) {
                                        float distanceX = Math.abs(((PointF)points.get(0)).x - this.touchDownX);
                                        float distanceY = Math.abs(((PointF)points.get(0)).y - this.touchDownY);
                                        if (distanceX <= 10.0F && distanceY <= 10.0F && touchPoints[0].y <= 600.0F) {
                                            this.sendPointer(this.touchDownX, this.touchDownY, MotionEvent.ACTION_DOWN);
                                            this.sendPointer(this.touchDownX, this.touchDownY, MotionEvent.ACTION_UP);
                                        }
                                    }

                                    ++i;
                                    continue;
                                }

                                // Touchpad mode: movements shift the mouse cursor.
                                if (points.size() > 1) {
                                    float startX = this.cursorX;
                                    float startY = this.cursorY;
                                    if (startY >= (float)this.screenHeight) {
                                        startY = (float)(this.screenHeight - 1);
                                    }

                                    if (startX >= (float)this.screenWidth) {
                                        startX = (float)(this.screenWidth - 1);
                                    }

                                    if (!this.dragging) {
                                        this.dragging = true;
                                        this.setMouseVisible(false);
                                        this.sendPointer(startX, startY, MotionEvent.ACTION_DOWN);
                                    } else {
                                        float deltaX = ((PointF)points.get(0)).x - this.dragStartX;
                                        float deltaY = ((PointF)points.get(0)).y - this.dragStartY;
                                        float moveX = deltaX + this.cursorX;
                                        float moveY = deltaY + this.cursorY;
                                        if (moveX < 0.0F) {
                                            moveX = 0.0F;
                                        }

                                        if (moveY < 0.0F) {
                                            moveY = 0.0F;
                                        }

                                        if (moveX >= (float)this.screenWidth) {
                                            moveX = (float)(this.screenWidth - 1);
                                        }

                                        if (moveY >= (float)this.screenHeight) {
                                            moveY = (float)(this.screenHeight - 1);
                                        }

                                        if (System.currentTimeMillis() - this.lastSendTime > 55L) {
                                            this.sendPointer(moveX, moveY, MotionEvent.ACTION_MOVE);
                                            this.lastSendTime = System.currentTimeMillis();
                                        }
                                    }

                                    ++i;
                                    // Saves the clamped start point so the single-finger release
                                    // that ends the drag lifts the pointer where it went down.
                                    this.lastCursorX = startX;
                                    this.lastCursorY = startY;
                                    continue;
                                }

                                // The first single-finger release after a multi-finger drag lifts
                                // the pointer, clears the drag origin and skips the rest of the
                                // touchpad handling.
                                if (this.dragging && action == 1) {
                                    this.dragging = false;
                                    this.sendPointer(this.lastCursorX, this.lastCursorY, action);
                                    this.dragStartX = -1.0F;
                                    this.dragStartY = -1.0F;
                                    ++i;
                                    continue;
                                }

                                // More than five consecutive moves make the mouse visible again;
                                // any other action resets the count.
                                if (action == 2) {
                                    ++this.moveCount;
                                    if (this.moveCount > 5) {
                                        this.moveCount = 0;
                                        this.setMouseVisible(true);
                                    }
                                } else {
                                    this.moveCount = 0;
                                }

                                // The first point of a gesture becomes its origin. Later points
                                // are turned into offsets, so the finger's absolute position on
                                // the client does not matter.
                                if (this.dragStartX == -1.0F && this.dragStartY == -1.0F) {
                                    this.dragStartX = x;
                                    this.dragStartY = y;
                                }

                                // The candidate pointer is the committed cursor plus the finger
                                // offset, kept inside [0, width-12] by [0, height-21]. For
                                // example, at width 1280, x can go no higher than 1268.
                                float deltaX = x - this.dragStartX;
                                float deltaY = y - this.dragStartY;
                                float pointerX = this.cursorX + deltaX;
                                float pointerY = this.cursorY + deltaY;
                                if (pointerX < 0.0F) {
                                    pointerX = 0.0F;
                                }

                                if (pointerY < 0.0F) {
                                    pointerY = 0.0F;
                                }

                                if (pointerX > (float)(this.screenWidth - 12)) {
                                    pointerX = (float)(this.screenWidth - 12);
                                }

                                if (pointerY > (float)(this.screenHeight - 21)) {
                                    pointerY = (float)(this.screenHeight - 21);
                                }

                                try {
                                    if (this.isInjectAllowed()) {
                                        VendorApi.call(this.windowManager, "moveMouseSurface", (int)pointerX, (int)pointerY);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Release commits the finger offset into the cursor with the same
                                // limits and clears the gesture state. The next touch then starts
                                // a new offset from the new cursor.
                                if (action == 1) {
                                    this.longPressed = false;
                                    this.dragging = false;
                                    this.dragStartX = -1.0F;
                                    this.dragStartY = -1.0F;
                                    this.cursorX += deltaX;
                                    this.cursorY += deltaY;
                                    if (this.cursorX < 0.0F) {
                                        this.cursorX = 0.0F;
                                    }

                                    if (this.cursorY < 0.0F) {
                                        this.cursorY = 0.0F;
                                    }

                                    if (this.cursorX > (float)(this.screenWidth - 12)) {
                                        this.cursorX = (float)(this.screenWidth - 12);
                                    }

                                    if (this.cursorY > (float)(this.screenHeight - 21)) {
                                        this.cursorY = (float)(this.screenHeight - 21);
                                    }
                                }

                                // The press time and position are recorded on every down event,
                                // for the long-press and tap tests below.
                                if (action == 0) {
                                    this.touchDownTime = System.currentTimeMillis();
                                    this.touchDownX = x;
                                    this.touchDownY = y;
                                }

                                // Once the finger has stayed within 5 px of the down point for 500
                                // ms, a DOWN is injected at the pointer. Later moves become
                                // throttled drag moves until the release.
                                if (!this.longPressed) {
                                    this.longPressed = this.isLongPress(this.touchDownX, this.touchDownY, x, y, this.touchDownTime, System.currentTimeMillis(), 500);
                                    if (this.longPressed) {
                                        this.sendPointer(pointerX, pointerY, MotionEvent.ACTION_DOWN);
                                    }
                                }

                                if (this.longPressed && action == 2 && System.currentTimeMillis() - this.lastSendTime > 55L) {
                                    this.sendPointer(pointerX, pointerY, action);
                                    this.lastSendTime = System.currentTimeMillis();
                                }

                                if (action == 1) {
                                    // A short tap becomes a click at the cursor.
                                    if (System.currentTimeMillis() - this.touchDownTime < 200L) {
                                        this.sendPointer(pointerX, pointerY, MotionEvent.ACTION_DOWN);
                                    }

                                    this.sendPointer(pointerX, pointerY, action);
                                }

                                // Each release schedules the server's check; the loop's end
                                // schedules it again.
                                if (action == 1) {
                                    cifsServer.scheduleCheck();
                                }
                            }
                        }
                    }

                    ++i;
                }

                cifsServer.scheduleCheck();
            } else if (lines[0].equals("CONTENT")) {
                // The second line selects the text type, and the third line's text starts after
                // its first space. For example, "CONTENT\r\n1\r\nt hello world" sends "hello
                // world" as type 1. Empty text is sent as "" with type 0.
                int textType = 0;

                try {
                    if (lines[1] != null) {
                        textType = Integer.parseInt(lines[1]);
                    }

                    if (lines.length > 2) {
                        int textStart = lines[2].indexOf(" ") + 1;
                        String text = lines[2].substring(textStart, lines[2].length());
                        if (text.length() > 0) {
                            this.sendText(text, textType);
                        } else {
                            this.sendText("", 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // SWICHEVENT is searched for anywhere in the request, whatever the first line is. Each
            // marker followed directly by CRLF and a number sets inputMode, hides the mouse and
            // selects that surface. The scan moves past each marker and stops when none remains or
            // the marker ends the text.
            String tmpcommand = command;
            int index;

            while ((index = tmpcommand.indexOf("SWICHEVENT")) != -1) {
                String[] swichArr = tmpcommand.substring(index).split("\r\n");
                if (swichArr.length >= 2 && swichArr[0].equals("SWICHEVENT")) {
                    try {
                        if (swichArr[1] != null) {
                            this.inputMode = Integer.parseInt(swichArr[1]);
                            this.setMouseVisible(false);
                            this.setSurface(this.inputMode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if ("SWICHEVENT".length() >= tmpcommand.substring(index).length()) {
                    break;
                }

                tmpcommand = tmpcommand.substring(index).substring("SWICHEVENT".length());
            }

            tmpcommand = command;

            // Each GETFBINFO marker that stands alone on its line is answered with the screen size
            // as two CRLF-terminated lines, for example "1280\r\n720\r\n".
            while ((index = tmpcommand.indexOf("GETFBINFO")) != -1) {
                String[] infoLines = tmpcommand.substring(index).split("\r\n");
                if (infoLines[0].equals("GETFBINFO")) {
                    String responseStr = "" + this.screenWidth + "\r\n" + this.screenHeight + "\r\n";
                    this.sender.send(responseStr.getBytes());
                }

                if ("GETFBINFO".length() >= tmpcommand.substring(index).length()) {
                    break;
                }

                tmpcommand = tmpcommand.substring(index).substring("GETFBINFO".length());
            }

            // A second dispatch chain, checked after the one above for every request. A request's
            // first line can therefore match one branch in each chain.
            if (lines[0].equals("MOUSEENABLEEVENT")) {
                try {
                    if (lines[1] != null) {
                        int enabled = Integer.parseInt(lines[1]);
                        this.setMouseVisible(enabled == 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (lines[0].equals("STARTMUSICEVENT")) {
                this.launchMusicPlayer();
            } else if (lines[0].equals("STARTBROWSEREVENT")) {
                this.launchBrowser();
            } else if (lines[0].equals("STARTAPPEVNET")) {
                // The package name comes from the second line. Packages without a launch intent
                // get no response, except the quick search box, which is opened through the global
                // search action.
                if (lines[1] != null) {
                    Intent launchIntent = this.packageManager.getLaunchIntentForPackage(lines[1]);
                    if (launchIntent != null) {
                        launchIntent.addCategory("android.intent.category.LAUNCHER");
                    }

                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            cifsServer.startActivity(launchIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (lines[1].equals("com.android.quicksearchbox")) {
                        Intent searchIntent = new Intent("android.search.action.GLOBAL_SEARCH");
                        searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            cifsServer.startActivity(searchIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (lines[0].equals("STARTBROWSEREVENT")) {
                this.launchBrowser();
            } else if (lines[0].equals("GETAPPINFOSEVNET")) {
                // The encoded list of installed apps, built from the application context, is sent
                // as a single reply.
                AppListEncoder appListEncoder = new AppListEncoder(cifsServer.getApplicationContext());
                this.sender.send(appListEncoder.toBytes());
            } else if (lines[0].equals("SETMUTEEVENT")) {
                // The flag is toggled, but setMuted decides between muting and restoring from the
                // current stream volume.
                this.muted = !this.muted;
                this.setMuted(this.muted);
            } else if (lines[0].equals("AIRMOUSEEVNET")) {
                // The air mouse maps tilt to a position measured from the screen centre. For
                // example, at width 1280, tiltX 1.0 gives 640 + 130.5 = 770.5. Values below -12 or
                // -21 snap to 0, slightly negative values pass through, and the top is capped at
                // width-12 and height-21.
                this.setMouseVisible(true);
                cifsServer.cancelCheck();
                float tiltX = Float.parseFloat(lines[1]);
                float tiltY = Float.parseFloat(lines[2]);
                int action = Integer.parseInt(lines[3]);
                float deltaX = tiltX * this.gyroScaleX;
                float pointerX = (float)(this.screenWidth / 2) + deltaX;
                float pointerY = this.gyroScaleY * tiltY + (float)(this.screenHeight / 2);
                if (pointerX < -12.0F) {
                    pointerX = 0.0F;
                }

                if (pointerY < -21.0F) {
                    pointerY = 0.0F;
                }

                if (pointerX > (float)(this.screenWidth - 12)) {
                    pointerX = (float)(this.screenWidth - 12);
                }

                if (pointerY > (float)(this.screenHeight - 21)) {
                    pointerY = (float)(this.screenHeight - 21);
                }

                try {
                    VendorApi.call(this.windowManager, "moveMouseSurface", (int)pointerX, (int)pointerY);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.cursorX = pointerX;
                this.cursorY = pointerY;
                // An action of -1 only moves the cursor surface. Any other value is injected at
                // the new cursor as that motion action.
                if (action != -1) {
                    this.sendPointer(this.cursorX, this.cursorY, action);
                }

                // A down records the press point. A release on the launcher within 10 px, at y 600
                // or less, adds an extra tap at that point, as in direct touch mode.
                if (action == 0) {
                    this.touchDownTime = System.currentTimeMillis();
                    this.touchDownX = this.cursorX;
                    this.touchDownY = this.cursorY;
                } else if (action == 1 && isLauncherForeground()) {
                    float distanceX = Math.abs(this.cursorX - this.touchDownX);
                    float distanceY = Math.abs(this.cursorY - this.touchDownY);
                    if (distanceX <= 10.0F && distanceY <= 10.0F && this.cursorY <= 600.0F) {
                        this.sendPointer(this.touchDownX, this.touchDownY, MotionEvent.ACTION_DOWN);
                        this.sendPointer(this.touchDownX, this.touchDownY, MotionEvent.ACTION_UP);
                    }
                }

                cifsServer.scheduleCheck();
                Log.d("mediacast", "");
            } else if (lines[0].equals("AIRCLICKEVENT")) {
                // Clicks at the stored cursor position without moving it.
                this.sendPointer(this.cursorX, this.cursorY, MotionEvent.ACTION_DOWN);
                this.sendPointer(this.cursorX, this.cursorY, MotionEvent.ACTION_UP);
            } else if (lines[0].equals("STARTIMAGEEVENT")) {
                // Captures a frame and sends it behind a 4-byte little-endian length that counts
                // the header too. For example, a 1000-byte capture is sent as 1004 bytes whose
                // first four give 1004.
                this.screenCapturing = true;
                byte[] screenData = ScreenCap.ECloudCapScreen(0, 0, 10);
                byte[] packet = new byte[4 + screenData.length];
                putIntLittleEndian(packet, packet.length, 0);
                System.arraycopy(screenData, 0, packet, 4, screenData.length);
                this.sender.send(packet);
            } else if (lines[0].equals("GYROSCOPEEVENT")) {
                this.setMouseVisible(true);
                cifsServer.cancelCheck();
                // The gyroscope command carries absolute screen coordinates rather than tilt. It
                // uses the same clamping, cursor move and tap rules as the air mouse.
                float pointerX = Float.parseFloat(lines[1]);
                float pointerY = Float.parseFloat(lines[2]);
                int action = Integer.parseInt(lines[3]);
                if (pointerX < -12.0F) {
                    pointerX = 0.0F;
                }

                if (pointerY < -21.0F) {
                    pointerY = 0.0F;
                }

                if (pointerX > (float)(this.screenWidth - 12)) {
                    pointerX = (float)(this.screenWidth - 12);
                }

                if (pointerY > (float)(this.screenHeight - 21)) {
                    pointerY = (float)(this.screenHeight - 21);
                }

                try {
                    VendorApi.call(this.windowManager, "moveMouseSurface", (int)pointerX, (int)pointerY);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.cursorX = pointerX;
                this.cursorY = pointerY;
                if (action != -1) {
                    this.sendPointer(this.cursorX, this.cursorY, action);
                }

                if (action == 0) {
                    this.touchDownTime = System.currentTimeMillis();
                    this.touchDownX = this.cursorX;
                    this.touchDownY = this.cursorY;
                } else if (action == 1 && isLauncherForeground()) {
                    float distanceX = Math.abs(this.cursorX - this.touchDownX);
                    float distanceY = Math.abs(this.cursorY - this.touchDownY);
                    if (distanceX <= 10.0F && distanceY <= 10.0F && this.cursorY <= 600.0F) {
                        this.sendPointer(this.touchDownX, this.touchDownY, MotionEvent.ACTION_DOWN);
                        this.sendPointer(this.touchDownX, this.touchDownY, MotionEvent.ACTION_UP);
                    }
                }

                cifsServer.scheduleCheck();
                Log.d("mediacast", "");
            } else if (lines[0].contains("OpenWifiAP")) {
                // Matched by substring, so any first line containing OpenWifiAP posts empty
                // message 5 to the server handler.
                cifsServer.handler.sendEmptyMessage(5);
            } else if (lines[0].contains("ControlWifi")) {
                try {
                    // The lines after the command are the SSID, password, security type, open flag
                    // and WEP flag. The list holds them in the order security, password, SSID.
                    // dispatchMessage runs the handler on this socket thread instead of queueing
                    // the message, and any parse error drops the request silently.
                    String[] wifiArgs = command.split("\r\n");
                    if (wifiArgs.length > 5) {
                        String ssid = wifiArgs[1];
                        String password = wifiArgs[2];
                        String security = wifiArgs[3];
                        int openFlag = Integer.parseInt(wifiArgs[4]);
                        int wepFlag = Integer.parseInt(wifiArgs[5]);
                        ArrayList wifiParams = new ArrayList();
                        wifiParams.add(security);
                        wifiParams.add(password);
                        wifiParams.add(ssid);
                        Message message = new Message();
                        message.obj = wifiParams;
                        message.arg1 = openFlag;
                        message.arg2 = wepFlag;
                        message.what = 4;
                        cifsServer.handler.dispatchMessage(message);
                    }
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * A press is long when the finger stayed within 5 pixels for at least the timeout.
     */
    private boolean isLongPress(float x1, float y1, float x2, float y2, long t1, long t2, int timeout) {
        // For example, down at (100,100) at time 0 and now at (103,98) at time 600 with a timeout
        // of 500 counts as a long press. Moving 6 px in either axis does not.
        float dx = Math.abs(x2 - x1);
        float dy = Math.abs(y2 - y1);
        return dx <= 5.0F && dy <= 5.0F && t2 - t1 >= (long)timeout;
    }

    /**
     * Parses points written as "{x,y}{x,y}...".
     */
    private ArrayList parsePoints(String pointsStr) {
        // For example, "{10,20}{30.5,40}" yields (10,20) and (30.5,40). A number that fails to
        // parse stops the scan, and the points read so far are returned.
        ArrayList list = new ArrayList();

        try {
            while (pointsStr.indexOf("{") != -1) {
                int start = pointsStr.indexOf("{") + 1;
                int end = pointsStr.indexOf("}");
                // start is always at least 1 here. The test catches a missing closing brace, where
                // end is -1, or one at index 0.
                if (start <= 0 || end <= 0) {
                    break;
                }

                String pointStr = pointsStr.substring(start, end);
                String[] pointArr = pointStr.split(",");
                PointF point = new PointF();
                point.x = Float.parseFloat(pointArr[0]);
                point.y = Float.parseFloat(pointArr[1]);
                list.add(point);
                // Parsing goes on after the closing brace, so any text between points is skipped.
                pointsStr = pointsStr.substring(end + 1);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * A null string gives -1, which callers treat as no action. A non-numeric string throws
     * NumberFormatException to the caller.
     */
    private int parseAction(String actionStr) {
        int action = -1;
        if (actionStr != null) {
            action = Integer.parseInt(actionStr);
        }

        return action;
    }

    /**
     * Builds a string of the given length from upper- and lower-case ASCII letters. retryMount
     * uses it for folder names, and a length of 0 gives "".
     */
    public static String randomString(int length) {
        StringBuffer buffer = new StringBuffer();
        Random random = new Random();
        String src = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int max = src.length();

        for (int index = 0; index < length; ++index) {
            buffer.append(src.charAt(random.nextInt(max)));
        }

        return buffer.toString();
    }

    /**
     * True only when the top task's activity belongs to one fixed launcher package. Touch,
     * air-mouse and gyroscope releases use it to decide whether to add the extra tap.
     */
    protected static boolean isLauncherForeground() {
        ActivityManager activityManager = (ActivityManager) cifsServer.getApplicationContext().getSystemService("activity");
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
        return taskList.size() > 0 && "com.cvte.launcher".equals(taskList.get(0).topActivity.getPackageName());
    }

    /**
     * Retries the share mount under a random folder name, at most five times.
     */
    private void retryMount() {
        // Each attempt mounts the share into a new random folder and waits 200 ms. It succeeds
        // only if the folder then exists and is not empty, and on success mountPath moves there,
        // which also ends the loop. After five failures mountPath keeps its earlier value.
        int attempts = 0;

        while (!this.mountOk && attempts < 5) {
            String folderName = randomString(4);
            String retryPath = String.format(this.sdcardMountFormat, folderName);
            ShellUtil.mountEclnetfs(this.httpBaseUrl, retryPath);
            File file = new File(retryPath);
            this.mountAttempted = true;
            ++attempts;

            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
            }

            if (file.exists() && file.listFiles().length != 0) {
                this.mountOk = true;
                this.mountPath = retryPath;
                continue;
            }

            this.mountOk = false;
            System.out.println("mediacast:---mount_fail_msg");
        }
    }

    /**
     * Closing a socket's input stream also closes the socket, so a read blocked in run fails and
     * the cleanup in its finally block runs.
     */
    public void close() {
        this.closed = true;

        try {
            this.input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The id is cached before the vendor call, so repeating the current id does nothing. A call
     * that fails is not retried for the same id.
     */
    void setSurface(int id) {
        if (this.surfaceId != id) {
            this.surfaceId = id;

            try {
                if (this.windowManager != null) {
                    VendorApi.call(this.windowManager, "setSurface", id);
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Type 1 sends the text as content to the focused view, and any other type sends it as
     * composing text. Both go through vendor input-method calls, and failures are ignored.
     */
    void sendText(String text, int type) {
        if (this.isInjectAllowed()) {
            try {
                IInputMethodManager inputMethodManager = IInputMethodManager.Stub.asInterface(ServiceManager.getService("input_method"));
                if (type == 1) {
                    VendorApi.call(inputMethodManager, "SendContextToFoucusView", text);
                } else {
                    VendorApi.call(inputMethodManager, "SendCompossingtextToFocusView", text);
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Shows or hides the mouse cursor through a vendor window-manager call; errors are ignored.
     */
    void setMouseVisible(boolean visible) {
        if (this.isInjectAllowed()) {
            try {
                if (this.windowManager != null) {
                    VendorApi.call(this.windowManager, "setMouseShowEnable", visible);
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * On API 9 and later, all points go into one event with pointer ids 0 to n-1 and pressure 2.0,
     * and the action is passed as given. Older versions inject only the first point. Callers pass
     * at least one point.
     */
    void sendPointers(PointF[] points, int action) {
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
            int pointCount = points.length;
            int[] pointerIds = new int[pointCount];
            MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[pointCount];

            for (int index = 0; index < pointCount; ++index) {
                pointerIds[index] = index;
                pointerCoords[index] = new MotionEvent.PointerCoords();
                pointerCoords[index].x = points[index].x;
                pointerCoords[index].y = points[index].y;
                pointerCoords[index].pressure = 2.0F;
            }

            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, pointCount, pointerIds, pointerCoords, 0, 1.0F, 1.0F, 0, 0, 0, 0);

            try {
                this.instrumentation.sendPointerSync(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.sendPointer(points[0].x, points[0].y, action);
        }
    }

    /**
     * A key press is always injected as a DOWN followed by an UP, each delivered synchronously.
     */
    public void sendKey(int key) {
        this.instrumentation.sendKeySync(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        this.instrumentation.sendKeySync(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /**
     * The muted flag is not read; the current music volume decides. For example, volume 7 is saved
     * and the stream set to 0, and the next call restores 7. Restoring with nothing saved sets the
     * volume to 0.
     */
    void setMuted(boolean muted) {
        AudioManager audioManager = (AudioManager) cifsServer.getApplicationContext().getSystemService("audio");
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume > 0) {
            this.savedVolume = volume;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.savedVolume, AudioManager.FLAG_SHOW_UI);
        }

    }

    /**
     * Every caller's injection and vendor calls depend on this check; as shown, it returns true.
     */
    boolean isInjectAllowed() {
        return true;
    }

    /**
     * Launches the platform music browser activity as a new task; if it is missing, the error is
     * printed.
     */
    void launchMusicPlayer() {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory("android.intent.category.LAUNCHER");
        ComponentName cn = new ComponentName("com.android.music", "com.android.music.MusicBrowserActivity");
        intent.setComponent(cn);

        try {
            cifsServer.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Launches the platform browser activity the same way.
     */
    void launchBrowser() {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory("android.intent.category.LAUNCHER");
        ComponentName cn = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        intent.setComponent(cn);

        try {
            cifsServer.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void run() {
        // Bytes build up here across reads until at least one complete request, ending in an empty
        // line, is present.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // The reader thread gets display-level priority so that input requests are handled without
        // delay.
        android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

        try {
            int receiveSize;
            while (!this.closed) {
                receiveSize = this.input.read(buffer);
                if (receiveSize == -1) {
                    this.closed = true;
                } else {
                    byteArrayOutputStream.write(buffer, 0, receiveSize);
                    // The buffered text is parsed only once no more bytes are immediately
                    // available, so a burst of small writes is handled together.
                    if (this.input.available() == 0) {
                        byte[] buf = byteArrayOutputStream.toByteArray();
                        byteArrayOutputStream.reset();
                        String commandsRemaining = new String(buf);
                        // Requests end with an empty line; several may arrive in one read, and an unfinished one waits for
                        // the rest of it in the next.
                        if (commandsRemaining.indexOf("\r\n\r\n") != -1) {
                            // Each request passed on keeps one CRLF and drops the second. For
                            // example, "A\r\nx\r\n\r\nB\r\ny\r\n\r\nC" handles "A\r\nx\r\n" and
                            // "B\r\ny\r\n", then puts "C" back to wait for more bytes.
                            String tmp = commandsRemaining.substring(commandsRemaining.indexOf("\r\n\r\n") + 4);
                            String packet = commandsRemaining.substring(0, commandsRemaining.indexOf("\r\n\r\n") + 2);
                            this.handleCommand(packet);

                            while (tmp.indexOf("\r\n\r\n") != -1) {
                                commandsRemaining = tmp.substring(tmp.indexOf("\r\n\r\n") + 4);
                                packet = tmp.substring(0, tmp.indexOf("\r\n\r\n") + 2);
                                this.handleCommand(packet);
                                System.out.println("inline packet");
                                tmp = commandsRemaining;
                            }
                            byteArrayOutputStream.write(tmp.getBytes());
                        } else {
                            byteArrayOutputStream.write(buf);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleanup runs whether the stream ended, close() was called or a request threw. It
            // removes the session, notifies the connection, hides the mouse, unmounts the share
            // and releases screen capture, but only where those were set up.
            CifsServer.sessions.remove(this.sender.clientKey);
            if (cifsServer.appContext.getConnection() != null) {
                cifsServer.appContext.getConnection().onDisconnected(this.sender.clientKey);
            }

            this.setMouseVisible(false);

            if (this.mountAttempted) {
                ShellUtil.unmountAndRemove(this.mountPath);
            }

            if (this.screenCapturing) {
                ScreenCap.ECloudEScreenDeinit();
            }

            System.gc();
            // The writer is closed before this handler's own stream. close() then closes the input
            // and the socket.
            this.sender.close();

            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.close();
        }

    }
}
