/*
 * Runs an embedded NanoHTTPD server that lets a browser client list, download, upload, rename,
 * delete, zip and size files on the device's external storage, and fetch thumbnails for them.
 * serve matches the request URI exactly and hands the query parameters to one handler per route;
 * most handlers answer with a JSONP call that wraps the result in the sanitised callback name.
 * Locations arrive as a path[] list whose first element chooses the storage root ("0" for primary
 * external storage, "1" for the second mount point) and whose other elements are path segments.
 * resolvePath joins these segments, and confinePath rejects any result that canonicalises outside
 * its root. The first /dir request broadcasts that a connection is established, and each /ping
 * re-arms a delayed connection-lost broadcast.
 */
package com.calvitec.config;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import com.calvitec.activities.AppPreferences;
import com.calvitec.util.BitmapLoader;
import com.calvitec.util.FileUtil;
import com.calvitec.util.HashUtil;
import com.calvitec.util.StorageUtil;
import com.calvitec.util.TimeAgoFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.documentfile.provider.DocumentFile;

import fi.iki.elonen.NanoHTTPD;

public class FileServer extends NanoHTTPD {

    private final String tag = FileServer.class.getSimpleName();
    /**
     * Set to true on the first /dir request and never reset here, so the established broadcast
     * fires at most once for each server instance.
     */
    private boolean connected = false;
    private int port;
    private Context context;
    private AppPreferences settings;
    /**
     * Posted with a delay by /ping and cancelled by the next ping, so it only runs after pings
     * stop arriving.
     */
    private Runnable connectionLostTask;
    /**
     * Created by new Handler() in the constructor, so it posts to the looper of the thread that
     * builds the server.
     */
    private Handler handler;

    /**
     * Constructor to accept the port
     */
    public FileServer(Context context, int port) {
        // The port-only NanoHTTPD constructor listens on every interface.
        super(port);
        this.port = port;
        this.context = context;
        settings = AppPreferences.getInstance(context);
        connectionLostTask = new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent("com.screenmirrorapp.connection_lost");
                i.putExtra("status", 1);
                FileServer.this.context.sendBroadcast(i);
            }
        };
        handler = new Handler();
    }

    /**
     * Starts the server
     */
    public void startServer() throws IOException {
        // Uses the library's socket read timeout; false makes the request threads non-daemon.
        super.start(SOCKET_READ_TIMEOUT, false);
    }

    @Override
    public void stop() {
        super.stop();
    }

    /**
     * Override the response request
     *
     * @param session The HTTP request object
     * @return The HTTP response
     */
    @Override
    public Response serve(IHTTPSession session) {

        // Get request information
        String uri = session.getUri();
        // Every parameter can have several values, and the handlers read only the first value of
        // each, except for path[] and files[].
        Map<String, List<String>> parms = session.getParameters();

        // Any URI not matched below falls through to the NanoHTTPD base behaviour.
        if (uri.equals("/dir")) {
            if(!connected){
                connected = true;
                Intent i = new Intent("com.screenmirrorapp.connection_established");
                i.putExtra("status", 1);
                context.sendBroadcast(i);
            }
            // List directory contents
            return listDirectory(parms);
        } else if (uri.equals("/download")) {
            // Download a file
            return handleDownload(parms);
        } else if (uri.equals("/delete")) {
            // Delete a file
            return handleDelete(parms);
        } else if (uri.equals("/rename")) {
            // Rename a file
            return handleRename(parms);
        } else if (uri.equals("/zip")) {
            // Zip a folder
            return handleZip(parms);
        } else if (uri.equals("/zip-files")) {
            // Zip selected files
            return handleZipFiles(parms);
        } else if (uri.equals("/thumbnail")) {
            // Return a file's thumbnail image
            return handleThumbnail(parms);
        } else if (uri.equals("/upload")) {
            // Upload file
            if (session.getMethod().toString().toUpperCase().equals("POST")) {
                // Only POST carries a body; any other method, such as a browser preflight OPTIONS
                // request, gets the empty CORS response.
                return handleUpload(session, parms);
            } else {
                return createCorsResponse();
            }
        } else if (uri.equals("/size")) {
            // Folder size
            return handleSize(parms);
        } else if (uri.equals("/ping")) {
            // Ping
            try {
                // The pending connection-lost task is cancelled first so that pings don't pile up
                // callbacks. With auto-stop off, nothing is queued again after the cancel.
                if(handler != null){
                    handler.removeCallbacks(connectionLostTask);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The setting is read on every ping, so a change to auto-stop takes effect at the
                // next ping.
                if(settings.isAutoStop()){
                    // The connection-lost broadcast fires only if no further ping arrives within
                    // 30 seconds.
                    handler.postDelayed(connectionLostTask, 30000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // For callback=cb the body is cb('1').
            return newFixedLengthResponse(callbackName(parms) + "('1')");
        }
        return super.serve(session);
    }


    /**
     * Returns the JSONP callback parameter, keeping only the characters that a function name holds
     */
    private static String callbackName(Map<String, List<String>> parms) {
        // Drops every character that is not a word character, '$' or '.', so "alert(1)//" becomes
        // "alert1". A missing callback parameter throws NullPointerException.
        return parms.get("callback").get(0).replaceAll("[^\\w$.]", "");
    }

    /**
     * Empty response carrying the CORS headers
     */
    private Response createCorsResponse() {
        // The wildcard origin lets a page served from any host read these responses.
        Response res = newFixedLengthResponse("");
        res.addHeader("Access-Control-Allow-Methods", "DELETE, GET, POST, PUT, OPTIONS");
        res.addHeader("Access-Control-Allow-Origin", "*");
        res.addHeader("Access-Control-Allow-Headers", "X-Requested-With");
        return res;
    }

    /**
     * Takes the target folder from the single "path" parameter and the file name from the
     * URL-encoded "encodedFilename" parameter, then copies each uploaded temp file into place.
     */
    private Response handleUpload(IHTTPSession session, Map<String, List<String>> parms) {
        try {
            // Adds a UTF-8 charset when the request gives none, and writes the header back so that
            // parseBody decodes multipart file names and fields as UTF-8.
            ContentType contentTypeHeader = new ContentType(session.getHeaders().get("content-type")).tryUTF8();
            session.getHeaders().put("content-type", contentTypeHeader.getContentTypeHeader());
            Map<String, String> files = new HashMap<String, String>();

            // Update fields
            session.parseBody(files);

            // Get file's tmp location and desired location
            String folder = resolveUploadDir(parms);
            String name = URLDecoder.decode(parms.get("encodedFilename").get(0), "UTF-8");

            // Move uploaded to file location
            for (String k : files.keySet()) {
                // parseBody maps each part name to a temporary file path; the file is copied, not
                // moved.
                String tmpPath = files.get(k);

                File src = new File(tmpPath);
                // A name such as "../x" that escapes the folder makes confinePath throw, and the
                // catch below turns that into a 500 response.
                File dest = new File(confinePath(folder, folder + "/" + name));
                int i = 2;
                // On a clash, suffixes 2 to 99 are tried in turn: "a.jpg" becomes "a (2).jpg",
                // then "a (3).jpg". After the 99 suffix the loop ends whether or not that name
                // exists.
                while (i < 100 && dest.exists()) {
                    String ext = FileUtil.getFileExtension(name);
                    String fileName = FileUtil.getFileNameWithoutExtension(name);
                    dest = new File(confinePath(folder, folder + "/" + fileName + " (" + i + ")." + ext));
                    i += 1;
                }
                FileUtil.copyFile(src, dest);

            }
        } catch (Exception e) {
            e.printStackTrace();
            // The error response still carries the CORS headers, so the browser can read the 500
            // status.
            Response res = createCorsResponse();
            res.setStatus(Response.Status.INTERNAL_ERROR);
            return res;
        }
        return createCorsResponse();
    }

    /**
     * Deletes old thumbnails from the cache directory until filesLimit + 1 have been removed, so a
     * limit of 32 removes up to 33 files.
     */
    private void trimThumbnailCache(int filesLimit) {
        File directory = context.getCacheDir();
        File[] files = directory.listFiles();

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                String aKey = sortKey(a);
                String bKey = sortKey(b);
                // Reversed sortKey order puts files before folders, and among files the oldest
                // come first, because a larger age gives a larger key.
                return bKey.compareTo(aKey);
            }
        });

        int k = 0;
        for (int i = 0; i < files.length; i += 1) {
            long diff = System.currentTimeMillis() - files[i].lastModified();

            // Only files whose names contain "thumb_" are removed, and a file written less than a
            // second ago is kept, such as a thumbnail that was just generated.
            if (!files[i].isDirectory() && files[i].getName().contains("thumb_") && diff > 1000) {
                files[i].delete();
                k += 1;
            }
            if (k > filesLimit) {
                break;
            }
        }
    }

    /**
     * Performs thumbnail generation and returns it
     */
    private Response handleThumbnail(Map<String, List<String>> parms) {
        try {
            List<String> path = parms.get("path[]");
            // Every handler accepts only "0" or "1" as the root selector. A missing path[] throws
            // NullPointerException, which is caught and ends as the NOT FOUND body.
            if (path.size() >= 1 && (path.get(0).equals("0") || path.get(0).equals("1"))) {
                String requestedFile = resolvePath(parms);
                File file = new File(requestedFile);

                File thumbDir = context.getCacheDir();

                // If cache has grown bigger than 4MB
                double size = directorySize(thumbDir.getAbsolutePath());
                if (size > (1e6 * 4)) {
                    try {
                        trimThumbnailCache(32);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // The cache key depends only on the absolute path, so a file changed at the same
                // path keeps its cached thumbnail until that thumbnail is trimmed.
                File thumbFile = new File(thumbDir, "thumb_" + HashUtil.md5(file.getAbsolutePath()));
                if (!thumbFile.exists()) {
                    // Generate thumbnail and save it for future requests
                    String extension = FileUtil.getFileExtension(requestedFile);
                    Bitmap thumb;
                    if (extension.equals("mp4") || extension.equals("mkv") || extension.equals("flv") || extension.equals("mpg")) {
                        // Video thumbnails are taken from a frame of the video; the other
                        // extensions go through the image decoder.
                        thumb = ThumbnailUtils.createVideoThumbnail(requestedFile, MediaStore.Video.Thumbnails.MINI_KIND);
                    } else {
                        // Output image thumb as a bitmap and save it to a file on cache
                        Bitmap source = BitmapLoader.decodeSampledBitmap(requestedFile, 256, 256, true);
                        // A missing orientation tag reads as UNDEFINED. That value and the
                        // mirrored orientations match no case, so the identity matrix is kept.
                        int orientation = new ExifInterface(requestedFile).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                        Matrix matrix = new Matrix();
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.postRotate(90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.postRotate(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix.postRotate(270);
                                break;
                        }
                        // With a 90 or 270 degree rotation, a 300x200 source becomes a 200x300
                        // bitmap.
                        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                        // Scales and centre-crops the result to exactly 256x256.
                        thumb = ThumbnailUtils.extractThumbnail(rotated, 256, 256);
                    }
                    FileOutputStream out = new FileOutputStream(thumbFile);
                    try {
                        thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        out.flush();
                    } catch (Exception ex) {
                        // Removes the partly written file so that the next request regenerates the
                        // thumbnail instead of serving a broken cached one.
                        thumbFile.delete();
                        throw ex;
                    } finally {
                        out.close();
                    }
                }
                String mimetype = "image/jpeg";
                // NanoHTTPD reads the stream while it sends the response.
                Response res = newFixedLengthResponse(Response.Status.OK, mimetype, new FileInputStream(thumbFile), thumbFile.length());
                // Uses the source file's name, not the .jpg cache name.
                res.addHeader("Content-Disposition", "filename=" + file.getName());
                return res;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // newFixedLengthResponse(String) answers with status 200, so a failure shows only in this
        // body text.
        return newFixedLengthResponse("NOT FOUND");
    }

    /**
     * Returns the total file size (recursive) of files contained within a directory
     */
    private double directorySize(String path) {
        double size = 0;
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files == null) {
            // A plain file, or a folder that can't be read
            return dir.isFile() ? dir.length() : 0;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                size += directorySize(files[i].getAbsolutePath());
            } else {
                size += files[i].length();
            }
        }
        return size;
    }

    /**
     * A root selector other than "0" or "1" yields size 0 rather than an error; a 1536-byte folder
     * gives the body cb(1536.0).
     */
    private Response handleSize(Map<String, List<String>> parms) {
        try {
            double size = 0;
            String callback = callbackName(parms);

            List<String> path = parms.get("path[]");
            if (path.size() >= 1 && (path.get(0).equals("0") || path.get(0).equals("1"))) {
                String dir = resolvePath(parms);
                size = directorySize(dir);
            }
            return newFixedLengthResponse(callback + "(" + size + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Performs a rename request
     */
    private Response handleRename(Map<String, List<String>> parms) {
        try {
            List<String> path = parms.get("path[]");
            if (path.size() >= 1 && (path.get(0).equals("0") || path.get(0).equals("1"))) {
                String dir = resolvePath(parms);
                String newName = parms.get("newName").get(0);
                String oldName = parms.get("oldName").get(0);
                // Both names are confined to the resolved folder. A rejected name throws outside
                // the inner try and ends as NOT FOUND.
                File oldFile = new File(confinePath(dir, dir + "/" + oldName));
                File newFile = new File(confinePath(dir, dir + "/" + newName));

                try {
                    String jsonRes = "{ 'success': 0 }";
                    if (newFile.exists()) {
                        jsonRes = "{ 'success': -1 }";
                    } else if (oldFile.exists()) {
                        // The boolean from renameTo is ignored, and the outcome is judged by the
                        // existence checks that follow.
                        oldFile.renameTo(newFile);
                        if (newFile.exists() && oldFile.exists() == false) {
                            jsonRes = "{ 'success': 1 }";
                        }
                    }
                    return newFixedLengthResponse(callbackName(parms) + "(" + jsonRes + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newFixedLengthResponse("NOT FOUND");
    }

    /**
     * Performs a delete request
     */
    private Response handleDelete(Map<String, List<String>> parms) {
        try {
            List<String> path = parms.get("path[]");
            if (path.size() >= 1 && (path.get(0).equals("0") || path.get(0).equals("1"))) {
                String requestedFile = resolvePath(parms);
                File file = new File(requestedFile);
                try {
                    deleteRecursively(file);
                    String jsonRes = "{ 'success': 0 }";
                    // Success is judged only by whether the path still exists after the recursive
                    // delete.
                    if (!file.exists()) {
                        jsonRes = "{ 'success': 1 }";
                    }
                    return newFixedLengthResponse(callbackName(parms) + "(" + jsonRes + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newFixedLengthResponse("NOT FOUND");
    }

    /**
     * Tries File.delete first. Only if that fails on Lollipop or later, and the file lies on a
     * secondary storage root, does it try the DocumentFile route. The media scanner is told in
     * either case.
     */
    private void deleteFileEntry(File file) {
        if (file.delete() == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (hasStorageRoot(file, context)) {
                    DocumentFile document = getDocumentFile(file, false, context);
                    if (document != null) {
                        // The document is deleted only when a DocumentFile was obtained.
                        document.delete();
                    }
                }
            }
        }
        notifyMediaScanner(file);
    }

    private void deleteRecursively(File f) {
        if (f.isDirectory()) {
            // Children go first because File.delete fails on a directory that is not empty.
            for (File c : f.listFiles())
                deleteRecursively(c);
        }
        deleteFileEntry(f);
    }

    /**
     * Performs a directory listing request
     */
    private Response listDirectory(Map<String, List<String>> parms) {
        try {
            JSONArray data = new JSONArray();

            // Get parms
            List<String> path = parms.get("path[]");
            int offset = 0;
            try {
                // A missing or non-numeric offset leaves the offset at 0.
                offset = Integer.valueOf(parms.get("offset").get(0));
            } catch (Exception e) {
            }

            String[] mountPoints = StorageUtil.getExternalStoragePaths(context);
            File primaryExternalStorage = Environment.getExternalStorageDirectory();

            if (path == null || path.size() == 0) {

                // Only one storage record is produced, however many mount points exist; its key 0
                // matches the "0" root selector.
                if (mountPoints.length > 0) {

                    long totalSpace = primaryExternalStorage.getTotalSpace();
                    double usedSpace = totalSpace - primaryExternalStorage.getFreeSpace();
                    JSONObject obj = new JSONObject();
                    obj.put("name", "Internal Storage");
                    obj.put("type", "storage");
                    obj.put("key", 0);
                    obj.put("size", totalSpace);
                    obj.put("used", usedSpace);
                    obj.put("readonly", 0);
                    data.put(obj);

                }
            } else {
                if (path.size() >= 1 && (path.get(0).equals("0") || path.get(0).equals("1"))) {
                    String requestedFile = resolvePath(parms);

                    File dir = new File(requestedFile);
                    File[] files = dir.listFiles();
                    // Sort folders first by name, then files newest first
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File a, File b) {
                            String aKey = sortKey(a);
                            String bKey = sortKey(b);
                            // Ascending keys put folders first in lower-case name order ("docs"
                            // before "Music"), then files newest first. A file modified 5 s ago
                            // has key b00000000005000 and sorts before one modified 60 s ago,
                            // b00000000060000.
                            return aKey.compareTo(bKey);
                        }
                    });

                    int k = 0;
                    int i = 0;
                    while (i < files.length) {
                        // Create filen object
                        String name = files[i].getName();
                        // Hidden entries are skipped unless the setting allows them, and skipped
                        // entries do not count towards the offset.
                        if ((name.charAt(0) != '.' || settings.isShowHiddenFiles())) {
                            String type = files[i].isDirectory() ? "dir" : "file";
                            String key = files[i].getName();
                            String ext = FileUtil.getFileExtension(files[i].getName());
                            String ssize = String.valueOf(files[i].length());
                            String date = TimeAgoFormatter.timeAgo(files[i].lastModified());
                            JSONObject obj = new JSONObject();
                            obj.put("name", name);
                            obj.put("type", type);
                            obj.put("key", key);
                            obj.put("ext", ext);
                            obj.put("size", ssize);
                            obj.put("updated", date);

                            // Skip entries before the requested offset
                            if (k < offset) {
                                k += 1;
                            } else {
                                data.put(obj);
                            }

                            // Stops once 101 entries are collected; i is moved past the last
                            // examined entry so the remainder count below is exact.
                            if (data.length() > 100) {
                                i += 1;
                                break;
                            }
                        }
                        i += 1;
                    }
                    // Queue up a pagination metadata record
                    if (files.length > i) {
                        JSONObject obj = new JSONObject();
                        obj.put("name", "Load all files (" + (files.length - i) + " files, this might take a long time");
                        obj.put("type", "");
                        obj.put("key", "");
                        obj.put("ext", "");
                        obj.put("size", 0);
                        obj.put("updated", "");
                        data.put(obj);
                    }
                }
            }
            return newFixedLengthResponse(callbackName(parms) + "(" + data.toString() + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Performs a zip request
     */
    private Response handleZipFiles(Map<String, List<String>> parms) {
        try {
            List<String> path = parms.get("path[]");
            List<String> files = parms.get("files[]");
            if (path.size() >= 1 && (path.get(0).equals("0") || path.get(0).equals("1"))) {
                String requestedFile = resolvePath(parms);
                File file = new File(requestedFile);

                try {
                    // If zipping fails, output is null, and the FileInputStream constructor throws
                    // NullPointerException, which gives NOT FOUND.
                    File output = zipSelectedFiles(requestedFile, files);
                    FileInputStream fis = new FileInputStream(output);
                    String mimetype = URLConnection.guessContentTypeFromName(output.getName());
                    String filename = file.getName() + ".zip";
                    Response res = newFixedLengthResponse(Response.Status.OK, mimetype, fis, output.length());
                    res.addHeader("Content-Disposition", "attachment; filename=" + filename);
                    // The open stream keeps the data readable after the directory entry is
                    // removed, so the temporary zip does not stay in the cache.
                    output.delete();
                    return res;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newFixedLengthResponse("NOT FOUND");
    }

    /**
     * Builds a temp zip in the external cache directory holding the selected items. Entry names
     * start with "/": "a.txt" becomes "/a.txt" and a folder "pics" holding "b.jpg" becomes
     * "/pics/b.jpg".
     */
    public File zipSelectedFiles(String path, List<String> files) {
        File outputDir = context.getExternalCacheDir();
        File outputFile;
        try {
            outputFile = File.createTempFile("tmp_zip_", ".zip", outputDir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try (FileOutputStream fos = new FileOutputStream(outputFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            System.out.println("Output to Zip : " + outputFile.getAbsolutePath());

            for (String filename : files) {
                // A name that resolves outside path throws IllegalArgumentException, which the
                // RuntimeException catch turns into a null result.
                File file = new File(confinePath(path, path + "/" + filename));
                addToZip(zos, "", file);
            }
            // Closing here finishes the archive before its length is read by the caller; the
            // try-with-resources then closes both streams again.
            zos.close();
            fos.close();

            System.out.println("Folder successfully compressed");
            return outputFile;

        } catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
        }
        // Reached only after an exception; the partial archive is removed and null is returned.
        outputFile.delete();
        return null;
    }

    /**
     * Zips one folder with its own name at the top, so the folder "Docs" yields entries such as
     * "/Docs/x.txt".
     */
    public File zipFolder(String path) {
        File outputDir = context.getExternalCacheDir();
        File outputFile;

        try {
            outputFile = File.createTempFile("tmp_zip_", ".zip", outputDir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try (FileOutputStream fos = new FileOutputStream(outputFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            System.out.println("Output to Zip : " + outputFile.getAbsolutePath());
            File dir = new File(path);
            addToZip(zos, "", dir);

            zos.close();
            fos.close();

            System.out.println("Folder successfully compressed");
            return outputFile;

        } catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
        }
        outputFile.delete();
        return null;
    }

    /**
     * Performs a zip request
     */
    private Response handleZip(Map<String, List<String>> parms) {
        try {
            List<String> path = parms.get("path[]");
            if (path.size() >= 1 && (path.get(0).equals("0") || path.get(0).equals("1"))) {
                String requestedFile = resolvePath(parms);
                File file = new File(requestedFile);

                try {
                    File output = zipFolder(requestedFile);
                    FileInputStream fis = new FileInputStream(output);
                    String mimetype = URLConnection.guessContentTypeFromName(output.getName());
                    String filename = file.getName() + ".zip";
                    Response res = newFixedLengthResponse(Response.Status.OK, mimetype, fis, output.length());
                    res.addHeader("Content-Disposition", "attachment; filename=" + filename);
                    output.delete();
                    return res;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newFixedLengthResponse("NOT FOUND");
    }

    /**
     * Adds a file entry named path + "/" + name, or recurses into a folder with that name appended
     * to path. Errors while adding a single file are caught here, so the rest of the archive is
     * still written.
     */
    public void addToZip(ZipOutputStream zipStream, String path, File file) {

        if (file.isFile()) {

            try {
                ZipEntry zipEntry = new ZipEntry(path + "/" + file.getName());
                zipStream.putNextEntry(zipEntry);

                FileInputStream fileInputStream = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                int length;
                try {
                    while ((length = fileInputStream.read(buffer)) > 0) {
                        zipStream.write(buffer, 0, length);
                    }
                } finally {
                    fileInputStream.close();
                }

                zipStream.closeEntry();
            } catch (Exception ex) {

            }

        } else {

            String zipFilePath = path + "/" + file.getName();

            // listFiles returns null for an unreadable folder; the NullPointerException that
            // follows reaches the zip method's RuntimeException catch.
            File[] kiddies = file.listFiles();
            for (File kiddie : kiddies) {
                addToZip(zipStream, zipFilePath, kiddie);
            }
        }
    }

    /**
     * Performs a download request
     */
    private Response handleDownload(Map<String, List<String>> parms) {
        try {
            List<String> path = parms.get("path[]");
            if (path.size() >= 1 && (path.get(0).equals("0") || path.get(0).equals("1"))) {
                String requestedFile = resolvePath(parms);
                File file = new File(requestedFile);
                try {
                    FileInputStream fis = new FileInputStream(file);
                    // The MIME type is guessed from the file extension alone.
                    String mimetype = URLConnection.guessContentTypeFromName(file.getName());
                    Response res = newFixedLengthResponse(Response.Status.OK, mimetype, fis, file.length());
                    // The attachment disposition makes the browser save the file instead of
                    // showing it.
                    res.addHeader("Content-Disposition", "attachment; filename=" + file.getName());
                    return res;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newFixedLengthResponse("NOT FOUND");
    }

    /**
     * Consolidates the logic on deciding where the filesystem starts from, internal storage or sd card
     */
    private String resolvePath(Map<String, List<String>> simpleParms) {
        List<String> path = simpleParms.get("path[]");

        // Default directory = internal storage
        String dir = Environment.getExternalStorageDirectory().toString();
        String[] mountPoints = StorageUtil.getExternalStoragePaths(context);

        if (path.get(0).equals("1")) {
            dir = mountPoints[1];
        }

        String base = dir;
        for (int i = 1; i < path.size(); i += 1) {
            dir += "/" + path.get(i);
        }

        return confinePath(base, dir);
    }

    /**
     * Reads a single "path" string whose first character is the root selector. The rest is
     * appended directly, so "0/Download" maps to primary storage + "/Download". An empty string
     * makes substring throw.
     */
    private String resolveUploadDir(Map<String, List<String>> simpleParms) {
        List<String> path = simpleParms.get("path");
        // Default directory = internal storage
        String dir = Environment.getExternalStorageDirectory().toString();
        String[] mountPoints = StorageUtil.getExternalStoragePaths(context);

        String cat = path.get(0).substring(0, 1);
        String dest = path.get(0).substring(1);

        if (cat.equals("1")) {
            dir = mountPoints[1];
        }
        String base = dir;
        dir = dir + dest;
        return confinePath(base, dir);
    }

    /**
     * Returns the target path if it lies within the base directory
     */
    private static String confinePath(String base, String target) {
        try {
            String canonicalBase = new File(base).getCanonicalPath();
            String canonicalTarget = new File(target).getCanonicalPath();
            String prefix = canonicalBase.endsWith(File.separator) ? canonicalBase : canonicalBase + File.separator;
            if (canonicalTarget.equals(canonicalBase) || canonicalTarget.startsWith(prefix)) {
                return target;
            }
        } catch (IOException e) {
            // Fall through
        }
        // Callers rely on this exception to refuse the request; a canonicalisation failure is
        // refused as well.
        throw new IllegalArgumentException("Path outside storage root: " + target);
    }

    /**
     * Converts a directory structure to a sort key string so that folders are sorted to the top
     */
    private String sortKey(File file) {
        StringBuffer buffer = new StringBuffer();

        // Order: folders > files
        if (file.isDirectory()) {
            buffer.append("a");
            buffer.append(file.getName());
        } else {
            buffer.append("b");
            buffer.append(timeKey(file.lastModified()));
        }
        return buffer.toString().toLowerCase();
    }

    private String timeKey(long time) {
        long now = System.currentTimeMillis();
        // Zero-padding to 14 digits makes string order match numeric age order. A future timestamp
        // formats with a leading '-', which sorts before any digit.
        return String.format("%014d", now - time);
    }

    /**
     * Checks whether the file lies on one of the secondary storage roots
     */
    public boolean hasStorageRoot(File f, Context c) {
        String root = getStorageRoot(f, c);
        return root != null;
    }

    /**
     * Finds the storage root that contains the given file
     */
    private String getStorageRoot(File input, Context context) {
        String[] roots = getStorageRoots(context);

        try {
            for (int i = 0; i < roots.length; ++i) {
                if (input.getCanonicalPath().startsWith(roots[i])) {
                    return roots[i];
                }
            }
        } catch (IOException e) {
            return null;
        }

        return null;
    }

    /**
     * Returns the roots of the secondary external storage volumes
     */
    private String[] getStorageRoots(Context context) {
        List<String> results = new ArrayList<String>();

        // getExternalFilesDirs returns one directory for each volume and null for volumes that are
        // not available. The primary volume's directory equals getExternalFilesDir, so it is
        // skipped.
        for (File file : context.getExternalFilesDirs("external")) {
            if (file == null || file.equals(context.getExternalFilesDir("external"))) {
                continue;
            }

            int index = file.getAbsolutePath().lastIndexOf("/Android/data");
            // Directories without the "/Android/data" segment add no root.
            if (index < 0) {
                String message = "Unexpected external file dir: " + file.getAbsolutePath();
            } else {
                // Cutting at "/Android/data" leaves the volume root:
                // ".../XXXX-XXXX/Android/data/<pkg>/files/external" becomes ".../XXXX-XXXX".
                String path = file.getAbsolutePath().substring(0, index);

                try {
                    path = new File(path).getCanonicalPath();
                } catch (IOException e) {
                    // Keep non-canonical path
                }
                results.add(path);
            }
        }

        // Fall back to a common SD card path
        if (results.isEmpty()) {
            results.add("/storage/sdcard1");
        }
        return results.toArray(new String[0]);
    }

    /**
     * Tell Android the file has been deleted using the MediaScanner
     */
    public void notifyMediaScanner(File file) {
        // Asks the media scanner to rescan the path so that a deleted file drops out of the media
        // index.
        Uri uri = Uri.fromFile(file);
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(scanIntent);
    }

    public DocumentFile getDocumentFile(File file, boolean isDirectory, Context context) {

        // On KitKat and earlier the file is wrapped directly; on later versions it continues only
        // when the file lies on a secondary root.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return DocumentFile.fromFile(file);
        }

        String baseFolder = getStorageRoot(file, context);

        if (baseFolder == null) {
            return null;
        }

        String relativePath = null;

        try {
            String fullPath = file.getCanonicalPath();
            if (!baseFolder.equals(fullPath)) {
                relativePath = fullPath.substring(baseFolder.length() + 1);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Returns the port passed to the constructor.
     */
    public int getPort() {
        return port;
    }

}
