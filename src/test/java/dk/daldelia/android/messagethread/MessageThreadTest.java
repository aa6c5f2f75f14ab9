/*
 * Each test logs in and opens the Contact screen, then drives message threads through `phone`
 * taps, typing and file picks. It checks two things: the intents the app fires, read back from
 * `phoneOutput()`, and the thread data in `server.data`. Files to attach are written to temporary
 * files before the login, and `phone.pick` hands them to the app as the picker's result.
 */
package dk.daldelia.android.messagethread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.BankAppTest;

/**
 * Message threads with the bank from the dashboard's Messages widget: reading a thread, its
 * attachments (a file to view, a meeting to put in the calendar), a reply, and a new thread in a
 * category with an attached file.
 */
public class MessageThreadTest extends BankAppTest {

    @Test
    public void aThreadIsReadItsAttachmentsOpenedAndAnswered() throws Exception {
        logInToContact();
        // the phone has an app that views files
        PackageManager packages = phone.activity().getPackageManager();
        ComponentName viewer = new ComponentName("com.example.files", "com.example.files.Viewer");
        shadowOf(packages).addActivityIfNotPresent(viewer);
        IntentFilter anyFile = new IntentFilter(Intent.ACTION_VIEW);
        anyFile.addCategory(Intent.CATEGORY_DEFAULT);
        anyFile.addDataType("*/*");
        shadowOf(packages).addIntentFilterForActivity(viewer, anyFile);

        phone.tap("Your new Visa card");
        assertTrue(phone.activity() instanceof MessageThreadActivity);
        assertEquals("To: Anne", text("attendees"));
        phone.tap("card-terms.txt");
        // The attachment must leave as a VIEW intent typed text/plain; phoneOutput() is passed as
        // the assertion message so a failure shows what the app actually fired.
        assertTrue(phoneOutput(), phoneOutput().contains("act=android.intent.action.VIEW"));
        assertTrue(phoneOutput().contains("typ=text/plain"));
        phone.back();

        phone.tap("Meeting about your home loan");
        phone.tap("meeting.ics");
        // A .ics attachment is not viewed; it becomes an INSERT intent on the calendar's events,
        // which puts the meeting in the calendar.
        assertTrue(phoneOutput().contains("act=android.intent.action.INSERT"));
        assertTrue(phoneOutput().contains("content://com.android.calendar/events"));

        phone.type("inputMsg", "Thanks, see you");
        phone.tap("btnSend");
        assertTrue(phoneOutput().contains("Your message has been sent"));
        assertTrue(phone.find("Thanks, see you").isShown());
        JsonNode messages = thread("Meeting about your home loan").path("messages");
        // The reply is appended to the server's thread, so it is the thread's last message.
        assertEquals("Thanks, see you", messages.get(messages.size() - 1).path("message").asText());
    }

    @Test
    public void aNewThreadWithAFileShowsInTheListAndOpensWithBoth() throws Exception {
        // The temporary folder and files are marked deleteOnExit; the files are registered after
        // the folder, so they are deleted before it on exit.
        File folder = Files.createTempDirectory("attach").toFile();
        folder.deleteOnExit();
        File note = new File(folder, "note.txt");
        note.deleteOnExit();
        Files.write(note.toPath(), "My new address".getBytes(StandardCharsets.UTF_8));
        File big = new File(folder, "scan.pdf");
        big.deleteOnExit();
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 10 * 1024 * 1024 + 1 is one byte over 10 MB, so the file is just over the limit;
            // setLength sizes the file without writing its contents.
            file.setLength(10 * 1024 * 1024 + 1);
        }
        logInToContact();

        phone.menu("messagethread_widget_action_new");
        assertTrue(phone.activity() instanceof NewMessageThreadActivity);
        // a file over 10 MB is refused
        phone.menu("action_attach");
        phone.tap("Choose a file");
        phone.pick(big);
        // The refusal message names the 10 MB limit, and the file never shows among the
        // attachments.
        assertTrue(phoneOutput().contains("10 MB"));
        assertNull(phone.find("scan.pdf"));

        phone.menu("action_attach");
        phone.tap("Choose a file");
        phone.pick(note);
        phone.tap("android:button1");
        phone.tap("messageCategory");
        phone.tap("Investment");
        phone.type("messageSubject", "Question about funds");
        phone.type("messageBody", "Please call me");
        phone.tap("btnSend");
        assertTrue(phoneOutput().contains("Your message has been sent"));
        JsonNode created = thread("Question about funds");
        // The Investment category picked on the form is stored on the thread as category id c3.
        assertEquals("c3", created.path("categoryId").asText());

        phone.tap("Question about funds");
        assertTrue(phone.activity() instanceof MessageThreadActivity);
        assertTrue(phone.find("Please call me").isShown());
        assertTrue(phone.find("note.txt").isShown());
    }

    @Test
    public void aPictureTakenWhileTheScreenIsRecreatedIsAttached() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        photo.deleteOnExit();
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        logInToContact();
        phone.menu("messagethread_widget_action_new");
        phone.menu("action_attach");
        phone.tap("Take a picture");
        // The screen is recreated while the camera request is still open, and the picture is
        // delivered afterwards; the three bytes only need to make a file that exists.
        phone.recreate();
        phone.pick(photo);
        phone.tap("android:button1");
        ViewGroup attachments = (ViewGroup) phone.find("attachmentTable");
        // The picture taken across the recreation must appear as exactly one attachment row,
        // neither lost nor doubled.
        assertEquals(1, attachments.getChildCount());
    }

    private void logInToContact() {
        logIn("11223344", "1234");
        phone.tap("Later");
        phone.tap("Contact");
    }

    private String text(String id) {
        // Assumes the view found is a TextView; anything else throws a ClassCastException.
        return ((TextView) phone.find(id)).getText().toString();
    }

    private JsonNode thread(String subject) {
        // The search is linear over the threads, the first subject that matches wins, and the
        // result is null when no thread has that subject.
        for (JsonNode thread : server.data.path("messageThreads").path("threads")) {
            if (thread.path("subject").asText().equals(subject)) {
                return thread;
            }
        }
        return null;
    }
}
