/*
 * Runs FileServer on a free port over Robolectric's external storage root and checks each HTTP
 * endpoint through AppHost's request helpers. Paths are sent as repeated path[] values: 0 picks
 * the first root, listed as Internal Storage, and the values after it are names below that root.
 * start makes the docs folder and starts the server before each test, and stop shuts it down
 * afterwards. write creates files with a chosen modification time, so listing order can be
 * predicted. list and names turn a JSONP reply from /dir into entry names, and zipEntries reads a
 * reply as a zip archive. Together the tests cover listing, paging, download, refusal of paths
 * that leave the root, delete, rename, zip, thumbnails, upload, CORS headers and size.
 */
package com.calvitec.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.calvitec.AppHost;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class FileServerTest {

    private AppHost host;
    private FileServer server;
    private int port;
    private File root;
    private File docs;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        root = Environment.getExternalStorageDirectory();
        docs = new File(root, "docs");
        docs.mkdirs();
        port = AppHost.freePort();
        // The server is built on host.app, so settings changed through host, such as showing
        // hidden files, reach it while it runs.
        server = new FileServer(host.app, port);
        server.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    private File write(File dir, String name, String text, long modified) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        // Sets the modification time after writing, since the write itself would have set it to
        // now.
        file.setLastModified(modified);
        return file;
    }

    private String get(String pathAndQuery) {
        return AppHost.get(port, pathAndQuery);
    }

    private JSONArray list(String query) throws Exception {
        String body = get("/dir?callback=cb" + query);
        assertTrue(body, body.startsWith("cb(") && body.endsWith(")"));
        // Strips the three characters of "cb(" and the closing parenthesis. For example,
        // "cb([...])" becomes "[...]".
        return new JSONArray(body.substring(3, body.length() - 1));
    }

    private List<String> names(JSONArray entries) throws Exception {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < entries.length(); i++) {
            names.add(entries.getJSONObject(i).getString("name"));
        }
        return names;
    }

    private List<String> zipEntries(String pathAndQuery) throws Exception {
        HttpURLConnection connection = AppHost.open(port, pathAndQuery);
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(AppHost.readAll(connection)));
        List<String> names = new ArrayList<String>();
        // getNextEntry returns null once the archive has no more entries, which ends the loop.
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            names.add(entry.getName());
        }
        return names;
    }

    @Test
    public void dirListsRootsThenFoldersFirstAndFilesNewestFirst() throws Exception {
        long now = System.currentTimeMillis();
        write(docs, "old.txt", "old", now - 3600000);
        write(docs, "new.txt", "new", now - 60000);
        write(docs, ".hidden", "h", now);
        new File(docs, "b").mkdir();
        new File(docs, "a").mkdir();

        assertEquals("Internal Storage", list("").getJSONObject(0).getString("name"));
        JSONArray entries = list("&path[]=0&path[]=docs");
        // Folders come first in name order, then files newest first, while .hidden is left out.
        // Entry 2 is new.txt, changed 60000 ms ago, which gives "1 minute ago".
        assertEquals(Arrays.asList("a", "b", "new.txt", "old.txt"), names(entries));
        assertEquals("file", entries.getJSONObject(2).getString("type"));
        assertEquals("1 minute ago", entries.getJSONObject(2).getString("updated"));
        // offset=1 skips the first entry, "a".
        assertEquals(Arrays.asList("b", "new.txt", "old.txt"), names(list("&path[]=0&path[]=docs&offset=1")));
        // The callback comes back as a function name alone, without the markup around it.
        assertTrue(get("/dir?callback=%3Cb%3Ecb%3C/b%3E").startsWith("bcbb([{"));

        host.withSetting("pref_show_hidden_files", true);
        // Once hidden files are shown, .hidden sorts among the files by time, and as the newest it
        // comes first.
        assertEquals(Arrays.asList("a", "b", ".hidden", "new.txt", "old.txt"), names(list("&path[]=0&path[]=docs")));
    }

    @Test
    public void dirPagesLongFoldersWithALoadAllRow() throws Exception {
        File many = new File(root, "many");
        for (int i = 0; i < 103; i++) {
            // 103 files, f0 to f102, each 1000 ms newer than the one before.
            write(many, "f" + i, "", 1000L * i);
        }
        List<String> names = names(list("&path[]=0&path[]=many"));
        assertEquals(102, names.size());
        // The first page holds 101 files, and the row at index 101 offers the 103 - 101 = 2 files
        // left.
        assertEquals("Load all files (2 files, this might take a long time", names.get(101));

        new File(many, "f0").delete();
        new File(many, "f1").delete();
        // With two files deleted, all 101 files fit on one page and the load-all row is gone.
        assertEquals(101, names(list("&path[]=0&path[]=many")).size());
    }

    @Test
    public void downloadSendsTheFile() throws Exception {
        write(docs, "a.txt", "hello", 0);
        HttpURLConnection connection = AppHost.open(port, "/download?path[]=0&path[]=docs&path[]=a.txt");
        assertEquals("hello", new String(AppHost.readAll(connection), "UTF-8"));
        assertEquals("attachment; filename=a.txt", connection.getHeaderField("Content-Disposition"));
    }

    @Test
    public void pathsOutsideTheStorageRootAreNotFound() throws Exception {
        write(root.getParentFile(), "secret.txt", "secret", 0);
        assertEquals("NOT FOUND", get("/download?path[]=0&path[]=..&path[]=secret.txt"));
        // docs/../.. climbs to the parent of the root. Like the download above, it is answered
        // with NOT FOUND, and the file still existing shows that nothing was deleted.
        assertEquals("NOT FOUND", get("/delete?callback=cb&path[]=0&path[]=docs&path[]=..&path[]=..&path[]=secret.txt"));
        assertTrue(new File(root.getParentFile(), "secret.txt").exists());
    }

    @Test
    public void deleteRemovesAFileAndAFolder() throws Exception {
        File file = write(docs, "a.txt", "a", 0);
        File folder = new File(docs, "sub");
        // sub is not empty: it holds deeper/b.txt, so deleting sub must remove a whole tree.
        write(new File(folder, "deeper"), "b.txt", "b", 0);

        assertEquals("cb({ 'success': 1 })", get("/delete?callback=cb&path[]=0&path[]=docs&path[]=a.txt"));
        assertEquals("cb({ 'success': 1 })", get("/delete?callback=cb&path[]=0&path[]=docs&path[]=sub"));
        assertFalse(file.exists());
        assertFalse(folder.exists());
    }

    @Test
    public void renameMovesTheFileUnlessTheNameIsTaken() throws Exception {
        write(docs, "a.txt", "a", 0);
        write(docs, "taken.txt", "t", 0);

        assertEquals("cb({ 'success': 1 })", get("/rename?callback=cb&path[]=0&path[]=docs&oldName=a.txt&newName=b.txt"));
        assertTrue(new File(docs, "b.txt").exists());
        // Renaming onto an existing name answers -1, and the source file stays where it was.
        assertEquals("cb({ 'success': -1 })", get("/rename?callback=cb&path[]=0&path[]=docs&oldName=b.txt&newName=taken.txt"));
        assertTrue(new File(docs, "b.txt").exists());
    }

    @Test
    public void zipPacksAFolder() throws Exception {
        write(docs, "a.txt", "a", 0);
        write(new File(docs, "sub"), "b.txt", "b", 0);
        // Entry names start with a slash and include the zipped folder's own name. Sets are
        // compared, so entry order does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("/docs/a.txt", "/docs/sub/b.txt")),
                new HashSet<String>(zipEntries("/zip?path[]=0&path[]=docs")));
    }

    @Test
    public void zipFilesPacksTheChosenFiles() throws Exception {
        write(docs, "a.txt", "a", 0);
        write(docs, "b.txt", "b", 0);
        write(new File(docs, "sub"), "c.txt", "c", 0);
        assertEquals(new HashSet<String>(Arrays.asList("/a.txt", "/sub/c.txt")),
                new HashSet<String>(zipEntries("/zip-files?path[]=0&path[]=docs&files[]=a.txt&files[]=sub")));
    }

    @Test
    public void thumbnailShrinksAPicture() throws Exception {
        docs.mkdirs();
        Bitmap picture = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff2080c0);
        OutputStream out = new FileOutputStream(new File(docs, "p.jpg"));
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        HttpURLConnection connection = AppHost.open(port, "/thumbnail?path[]=0&path[]=docs&path[]=p.jpg");
        byte[] body = AppHost.readAll(connection);
        Bitmap thumb = BitmapFactory.decodeByteArray(body, 0, body.length);
        // A 1200 x 800 picture comes back as a 256 x 256 thumbnail.
        assertEquals(256, thumb.getWidth());
        assertEquals(256, thumb.getHeight());
        assertEquals("image/jpeg", connection.getContentType());
        // The second answer comes from the cache.
        assertArrayEquals(body, AppHost.readAll(AppHost.open(port, "/thumbnail?path[]=0&path[]=docs&path[]=p.jpg")));
    }

    private HttpURLConnection upload(String folder, String name, String text) throws IOException {
        HttpURLConnection connection = AppHost.open(port, "/upload");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        // A multipart body built by hand with boundary XyZ carries three parts: the target folder
        // as path, the name as encodedFilename, and the file content.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"path\"\r\n\r\n" + folder + "\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"encodedFilename\"\r\n\r\n" + name + "\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + text + "\r\n--XyZ--\r\n";
        connection.getOutputStream().write(body.getBytes("UTF-8"));
        // Reading the response code sends the request and waits for the reply. The returned
        // connection then has its status and headers ready.
        connection.getResponseCode();
        return connection;
    }

    private String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void uploadStoresTheFileUnderAFreeName() throws Exception {
        docs.mkdirs();
        HttpURLConnection first = upload("0/docs", "my%20notes.txt", "one");
        upload("0/docs", "my%20notes.txt", "two");

        assertEquals("one", read(new File(docs, "my notes.txt")));
        // The %20 in the sent name is decoded to a space. A second upload with the same name gets
        // " (2)" before the extension.
        assertEquals("two", read(new File(docs, "my notes (2).txt")));
        assertEquals(200, first.getResponseCode());
        // "0/.." points above the storage root, so the upload fails with 500 and no file appears
        // there.
        assertEquals(500, upload("0/..", "out.txt", "three").getResponseCode());
        assertFalse(new File(root.getParentFile(), "out.txt").exists());
        assertEquals("*", first.getHeaderField("Access-Control-Allow-Origin"));
        HttpURLConnection options = AppHost.open(port, "/upload");
        // The body is read fully before the headers are checked.
        AppHost.readAll(options);
        assertEquals("DELETE, GET, POST, PUT, OPTIONS", options.getHeaderField("Access-Control-Allow-Methods"));
        assertEquals("X-Requested-With", options.getHeaderField("Access-Control-Allow-Headers"));
    }

    @Test
    public void sizeAddsUpTheFolder() throws Exception {
        write(docs, "a.txt", "12345", 0);
        write(new File(docs, "sub"), "b.txt", "123", 0);
        // 5 bytes plus 3 bytes in the subfolder gives 8, sent back as the decimal 8.0.
        assertEquals("cb(8.0)", get("/size?callback=cb&path[]=0&path[]=docs"));
    }
}
