/*
 * Drives the streamed save from the page's end of the message port. The page sends save, the app
 * opens a create-document picker and, after the pick, replies stream. The page then sends numbered
 * base64 chunks, each acked, and a finish that yields saved. The tests cover writing in order, a
 * chunk with the wrong sequence number, and cancelling the progress dialog.
 */
package com.obmevex.agent;

import static com.obmevex.agent.Workspace.idleUntil;
import static com.obmevex.agent.Workspace.send;
import static com.obmevex.agent.Workspace.types;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's side of a save that the page streams over the message port. */
@RunWith(RobolectricTestRunner.class)
public class PageSaveTest {
    private final Workspace screen = new Workspace();
    /**
     * In-memory content of the picked document, filled by the app's writes.
     */
    private ByteArrayOutputStream document;
    private RoboWebMessagePort page;

    /** The page asks to save a data: URL; the user picks a document; the app asks for the bytes. */
    private void startStream() throws Exception {
        page = screen.connect();
        // The data URL has an empty payload, and the app asks the page for the bytes with stream
        // rather than reading it.
        send(page, "type", "save", "id", "s1", "url", "data:text/plain;base64,", "name", "note.txt",
                "mime", "text/plain");
        Intent picker = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        document = screen.pick(picker);
        idleUntil(() -> page.getReceivedMessages().size() == 1);
        assertEquals(Arrays.asList("stream"), types(page));
    }

    /**
     * The seq goes as a string because send only puts strings. The text is sent as base64 of its
     * UTF-8 bytes.
     */
    private void chunk(int seq, String text) throws Exception {
        send(page, "type", "chunk", "id", "s1", "seq", String.valueOf(seq),
                "data", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void chunksAckedInOrderLandDecodedInThePickedDocument() throws Exception {
        startStream();
        chunk(0, "hello, ");
        // Waits for chunk 0's ack. Chunk 1 and finish then go back to back, and the expected ack,
        // ack, saved order shows they are handled in turn.
        idleUntil(() -> page.getReceivedMessages().size() == 2);
        chunk(1, "world");
        send(page, "type", "finish", "id", "s1");
        idleUntil(() -> page.getReceivedMessages().size() == 4);
        assertEquals(Arrays.asList("stream", "ack", "ack", "saved"), types(page));
        assertEquals("hello, world", document.toString("UTF-8"));
    }

    @Test
    public void aChunkWithTheWrongSeqEndsInError() throws Exception {
        startStream();
        // The first chunk must have seq 0, so seq 1 ends the save with an error.
        chunk(1, "out of order");
        idleUntil(() -> page.getReceivedMessages().size() == 2);
        assertEquals(Arrays.asList("stream", "error"), types(page));
    }

    @Test
    public void cancellingTheSavingDialogEndsTheSave() throws Exception {
        startStream();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("正在保存作品", shadowOf(dialog).getTitle());
        // Cancelling the progress dialog sends cancel to the page.
        dialog.cancel();
        idleUntil(() -> page.getReceivedMessages().size() == 2);
        assertEquals(Arrays.asList("stream", "cancel"), types(page));

        // A new save with another id opens a picker again, so the cancelled save no longer blocks
        // the next one.
        send(page, "type", "save", "id", "s2", "url", "data:text/plain;base64,", "name", "b.txt",
                "mime", "text/plain");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT,
                shadowOf(screen.activity).getNextStartedActivityForResult().intent.getAction());
    }
}
