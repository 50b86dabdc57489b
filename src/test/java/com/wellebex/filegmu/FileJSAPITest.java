package com.wellebex.filegmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.wellebex.filegmu.fileselect.FileSelectorActivity;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.stubserver.GatewayStandIn;
import com.wellebex.webgmu.TestPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Both storage permissions are granted up front, so no file call stops at a permission prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class FileJSAPITest {

    private GatewayStandIn server;
    private TestPage page;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = GatewayStandIn.start();
        page = TestPage.open("gmu://web");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the page's last answer is an error or carries {@code key}. */
    private TestPage.Answer await(String key) throws Exception {
        // Up to 200 rounds of 25 ms, about 5 s. Errors return at once; other answers count only
        // once they carry key and are not kept, which skips progress answers.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestPage.Answer answer = page.last();
            if (answer != null && (answer.error != null || answer.json().has(key) && !answer.keep)) {
                return answer;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no answer");
    }

    private static String base64(String text) {
        // NO_WRAP keeps line breaks out of the JSON string.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void saveAndLoadRoundTripInTheSandbox() throws Exception {
        String save = "{\"path\":\"docs/a.txt\",\"data\":\"" + base64("hello") + "\",\"useSandbox\":true}";
        // A second save without overwrite leaves the first content in place; load below still
        // returns "hello".
        assertTrue(page.call("file", "save", save).error == null);
        String again = save.replace(base64("hello"), base64("bye"));
        assertTrue(page.call("file", "save", again).error == null);
        assertEquals(base64("hello"), page.call("file", "load", "{\"path\":\"docs/a.txt\"}").json().getString("result").trim());
        // The only closing brace is the end of the object, so this appends "overwrite":true.
        page.call("file", "save", again.replace("}", ",\"overwrite\":true}"));
        assertEquals(base64("bye"), page.call("file", "load", "{\"path\":\"docs/a.txt\"}").json().getString("result").trim());

        // Paths leaving the sandbox with ".." answer 10002. A load without a path also answers
        // 10002, while a save with nothing answers 10001.
        assertEquals("10002", page.call("file", "save", save.replace("docs/a", "../a")).errorNo());
        assertEquals("10002", page.call("file", "load", "{\"path\":\"../a.txt\"}").errorNo());
        assertEquals("10002", page.call("file", "load", "{}").errorNo());
        assertEquals("10001", page.call("file", "save", "{}").errorNo());
    }

    @Test
    public void saveFromAUrlReportsProgressThenFinishes() throws Exception {
        server.serve("/f.txt", 200, "content".getBytes(StandardCharsets.UTF_8));
        page.call("file", "save", "{\"path\":\"f.txt\",\"url\":\"" + server.url() + "/f.txt\",\"useSandbox\":true}");
        // Progress answers are kept and skipped; this waits for the final one carrying complete.
        TestPage.Answer done = await("complete");
        assertTrue(done.json().getBoolean("complete"));
        assertEquals("content", new String(java.nio.file.Files.readAllBytes(GmuUtils.getSandBoxFile("f.txt").toPath())));
    }

    @Test
    public void aDownloadTaskEndsWithItsTempFileAndIsSavedListedAndRemoved() throws Exception {
        server.serve("/report.pdf", 200, "12345".getBytes(StandardCharsets.UTF_8));
        String taskId = page.call("file", "downloadBuild", "{\"url\":\"" + server.url() + "/report.pdf\"}").json().getString("taskId");
        page.call("file", "downloadFile", "{\"taskId\":\"" + taskId + "\"}");
        JSONObject finish = await("statusCode").json();
        assertEquals(200, finish.getInt("statusCode"));
        String temp = finish.getString("tempFilePath");
        assertEquals("LightResource://tmp_report.pdf", temp);
        assertEquals("5", page.call("file", "getFileInfo", "{\"filePath\":\"" + temp + "\"}").json().getString("size"));

        String saved = page.call("file", "saveFile", "{\"filePath\":\"" + temp + "\"}").json().getString("savedFilePath");
        assertEquals("LightResource://report.pdf", saved);
        assertEquals("5", page.call("file", "getSavedFileInfo", "{\"filePath\":\"" + saved + "\"}").json().getString("size"));
        assertEquals(saved, page.call("file", "getSavedFileList", "{}").json().getJSONArray("fileList").getJSONObject(0).getString("path"));
        assertTrue(page.call("file", "removeSavedFile", "{\"filePath\":\"" + saved + "\"}").error == null);
        assertEquals(0, page.call("file", "getSavedFileList", "{}").json().getJSONArray("fileList").length());
    }

    @Test
    public void aDownloadSentWithoutContentLengthEndsWithItsTempFile() throws Exception {
        server.serve("/chunked.pdf", 200, "12345".getBytes(StandardCharsets.UTF_8));
        // With no Content-Length the download must still finish and name its temp file.
        server.chunked("/chunked.pdf");
        String taskId = page.call("file", "downloadBuild", "{\"url\":\"" + server.url() + "/chunked.pdf\"}").json().getString("taskId");
        page.call("file", "downloadFile", "{\"taskId\":\"" + taskId + "\"}");
        assertEquals("LightResource://tmp_chunked.pdf", await("statusCode").json().getString("tempFilePath"));
    }

    @Test
    public void downloadErrorsEndWithTheTaskCodes() throws Exception {
        server.serve("/missing", 404, new byte[0]);
        String taskId = page.call("file", "downloadBuild", "{\"url\":\"" + server.url() + "/missing\"}").json().getString("taskId");
        page.call("file", "downloadFile", "{\"taskId\":\"" + taskId + "\"}");
        assertEquals(404, await("statusCode").json().getInt("statusCode"));

        // A malformed URL still builds a task; the failure comes only from downloadFile, as
        // errorCode ERROR_BAD_URL.
        taskId = page.call("file", "downloadBuild", "{\"url\":\"nota url\"}").json().getString("taskId");
        page.call("file", "downloadFile", "{\"taskId\":\"" + taskId + "\"}");
        assertEquals(DownloadAsyncTask.ERROR_BAD_URL, await("statusCode").json().getInt("errorCode"));
        assertEquals("10001", page.call("file", "downloadBuild", "{}").errorNo());
    }

    @Test
    public void chooseFileCopiesTheChosenFileIntoSavedFiles() throws Exception {
        File chosen = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.txt");
        new FileOutputStream(chosen).write("abc".getBytes(StandardCharsets.UTF_8));
        page.call("file", "chooseFile", "{}");
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(FileSelectorActivity.class.getName(), started.getComponent().getClassName());
        // Stands in for the selector's result; the chosen file is copied into saved files under
        // its own name.
        shadowOf(page.activity).receiveResult(started, FileSelectorActivity.RESULT_SELECT_FILE,
                new Intent().putExtra("filePath", chosen.getAbsolutePath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LightResource://picked.txt", page.last().json().getString("filePath"));
    }

    @Test
    public void theSelectorReturnsTheTappedFile() throws Exception {
        File dir = android.os.Environment.getExternalStorageDirectory();
        dir.mkdirs();
        new FileOutputStream(new File(dir, "x.txt")).close();
        FileSelectorActivity selector = Robolectric.buildActivity(FileSelectorActivity.class).setup().get();
        android.widget.ListView shown = (android.widget.ListView)
                ((android.view.ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        // The list may hold other entries, so the file is found by name.
        int position = 0;
        while (!"x.txt".equals(shown.getAdapter().getItem(position))) {
            position++;
        }
        shown.performItemClick(null, position, position);
        assertEquals(FileSelectorActivity.RESULT_SELECT_FILE, shadowOf(selector).getResultCode());
        assertEquals(new File(dir, "x.txt").getAbsolutePath(), shadowOf(selector).getResultIntent().getStringExtra("filePath"));
    }

    @Test
    public void readerOpensTheFilePageWhichConfirmsAfterTheCountDown() throws Exception {
        // The commonFile directory must exist before the document is written into it.
        new File(GmuUtils.getSandBoxPathNoSlash(), "commonFile").mkdirs();
        new FileOutputStream(GmuUtils.getCommonFilePath("LightResource://doc.pdf")).close();
        page.call("file", "reader", "{\"url\":\"LightResource://doc.pdf\",\"forceRead\":true,\"countDownTime\":2,\"canGoBack\":false}");
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(FileGMUActivity.class.getName(), started.getComponent().getClassName());
        // The title is the file name without its extension.
        assertEquals("doc", started.getStringExtra("bundle_key_gmu_title"));

        FileGMUActivity reader = Robolectric.buildActivity(FileGMUActivity.class, started).setup().get();
        android.view.ViewGroup content = (android.view.ViewGroup) reader.getmLayout().getContent().getChildAt(0);
        // The second child of the content is the confirm button, disabled until the 2 s count-down
        // ends; 3 s of looper time covers it.
        android.widget.Button confirm = (android.widget.Button) content.getChildAt(1);
        assertFalse(confirm.isEnabled());
        // forceRead blocks leaving with back before confirming.
        reader.onBackPressed();
        assertFalse(reader.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isFinishing());
        assertNotNull(page.last());
        assertTrue(page.last().error == null);
    }

    @Test
    public void previewOfALocalDocumentOpensTheFilePage() throws Exception {
        // Preview resolves "/d.txt" under the download directory of external storage.
        File doc = new File(android.os.Environment.getExternalStorageDirectory(), "download/d.txt");
        doc.getParentFile().mkdirs();
        new FileOutputStream(doc).close();
        page.call("file", "preview", "{\"url\":\"/d.txt\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(FileGMUActivity.class.getName(), started.getComponent().getClassName());
    }
}
