/*
 * Robolectric tests that drive the Selmetec activity from the engine's side: each test calls the
 * activity's public methods and then checks the Android effects (window flags, dialogs, started
 * intents, permission requests) together with the engine calls that ShadowSelmetec records in the
 * static received list. start() runs before every test, clears that list, and brings the activity
 * to a resumed, visible, focused state. Timed behaviour is checked by advancing the main looper's
 * clock, so the assertions depend on exact millisecond counts.
 */
package net.selmetec.client;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static net.selmetec.stubs.ShadowSelmetec.received;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.DisplayCutout;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Plays the engine: calls Selmetec's public methods and reads what its native methods received. */
@RunWith(RobolectricTestRunner.class)
public class SelmetecTest {

    /**
     * All three flags must be set for barsHidden to be true; one of them alone does not count.
     */
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;

    /**
     * Work posted to the main looper runs only when a test idles this looper, which makes delayed
     * hides land at exact clock times.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private ActivityController<Selmetec> controller;
    private Selmetec activity;

    /** Starts the activity that the manifest's launcher entry names, as the host would. */
    @Before
    public void start() {
        // The list is static and shared by all tests, so it is cleared here so that each test sees
        // only its own calls.
        received.clear();
        // Using the package's launch intent starts the activity with the same intent a launcher
        // would send.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("net.selmetec.client");
        // Focus is given last because hiding the bars depends on the window having focus.
        controller = Robolectric.buildActivity(Selmetec.class, launch)
            .create().start().resume().visible().windowFocusChanged(true);
        // Runs whatever startup posted, so the bars are already hidden when a test begins.
        looper.idle();
        activity = controller.get();
    }

    private boolean barsHidden() {
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & HIDDEN) == HIDDEN;
    }

    /** The system shows the bars: it clears the flags, the window applies them, the change is reported. */
    private void revealBars() {
        View decor = activity.getWindow().getDecorView();
        // Clearing the flags, letting the window apply them for 100 ms, and only then reporting
        // the change reproduces the order the system uses; the hide delay counts from the
        // dispatch.
        decor.setSystemUiVisibility(0);
        idle(100);
        decor.dispatchSystemUiVisibilityChanged(0);
    }

    private void idle(int millis) {
        looper.idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launch() throws Exception {
        assertEquals("otclient", activity.getPackageManager()
            .getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA)
            .metaData.getString("android.app.lib_name"));
        assertTrue((activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The bars are hidden as soon as the activity is focused after launch.
        assertTrue(barsHidden());
    }

    @Test
    public void barsHideAgainFourSecondsAfterTheyAppear() {
        revealBars();
        // The bars are still shown at 3999 ms and hidden at 4000 ms, so the hide fires exactly
        // 4000 ms after the change is reported.
        idle(3999);
        assertFalse(barsHidden());
        idle(1);
        assertTrue(barsHidden());
    }

    @Test
    public void focusLossCancelsTheHideAndRegainedFocusHidesWhenTheTimeLeftRunsOut() {
        revealBars();
        idle(1000);
        // Losing focus after 1000 ms cancels the pending hide; regaining focus 1000 ms later hides
        // after 2000 ms more, so the 4000 ms deadline keeps counting from the reveal and is not
        // restarted.
        controller.windowFocusChanged(false);
        idle(1000);
        controller.windowFocusChanged(true);
        idle(1999);
        assertFalse(barsHidden());
        idle(1);
        assertTrue(barsHidden());

        revealBars();
        controller.windowFocusChanged(false);
        // The deadline passes while the window is unfocused, so nothing hides; regaining focus
        // then hides at once, without any idling.
        idle(5000);
        assertFalse(barsHidden());
        controller.windowFocusChanged(true);
        assertTrue(barsHidden());
    }

    @Test
    public void safeInsetsComeFromTheCutoutAndHalfTheLeftCornerRadius() {
        // Before any insets are dispatched, all four values are zero, in the order left, top,
        // right, bottom.
        assertArrayEquals(new int[4], activity.getSafeInsets());
        int top = RoundedCorner.POSITION_TOP_LEFT, bottom = RoundedCorner.POSITION_BOTTOM_LEFT;
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setDisplayCutout(new DisplayCutout(Insets.of(10, 30, 20, 50), null, null, null, null))
            .setRoundedCorner(top, new RoundedCorner(top, 80, 80, 80))
            .setRoundedCorner(bottom, new RoundedCorner(bottom, 80, 80, 1000))
            .build());
        // Top rises from the cutout's 30 to 40, half the top-left radius of 80. Bottom keeps the
        // cutout's 50 because half the bottom-left radius is only 40. Left and right stay at the
        // cutout's 10 and 20.
        assertArrayEquals(new int[]{10, 40, 20, 50}, activity.getSafeInsets());
    }

    @Test
    public void microphoneIsAskedForUnlessGrantedAndOnlyAGrantIsReported() {
        String[] microphone = {Manifest.permission.RECORD_AUDIO};
        shadowOf(activity.getApplication()).grantPermissions(microphone);
        // When the permission is already granted, no request is made.
        activity.requestMicrophone();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).denyPermissions(microphone);
        activity.requestMicrophone();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(microphone, request.requestedPermissions);
        int code = request.requestCode;
        // A denial, an empty result (a cancelled request) and a mismatched request code all report
        // nothing; only a grant for the activity's own request code reaches the engine.
        activity.onRequestPermissionsResult(code, microphone, new int[]{PERMISSION_DENIED});
        activity.onRequestPermissionsResult(code, microphone, new int[0]);
        activity.onRequestPermissionsResult(code + 1, microphone, new int[]{PERMISSION_GRANTED});
        assertTrue(received.isEmpty());
        activity.onRequestPermissionsResult(code, microphone, new int[]{PERMISSION_GRANTED});
        assertEquals(List.of("microphoneGranted"), received);
    }

    @Test
    public void fatalErrorBlocksItsCallerUntilClose() throws Exception {
        // The call runs on its own thread, as the engine's thread would, because it blocks until
        // the dialog is closed.
        Thread engine = new Thread(() -> activity.displayFatalError("out of memory"));
        engine.start();
        // Polls for up to 500 × 10 ms = 5 s, idling the looper each time so that the dialog posted
        // to the main thread gets shown.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            looper.idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Selmetec - fatal error", shadowOf(dialog).getTitle().toString());
        assertEquals("out of memory", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // After 200 ms the caller is still blocked; only pressing OK releases it.
        engine.join(200);
        assertTrue(engine.isAlive());
        click(dialog, BUTTON_POSITIVE);
        engine.join(5000);
        assertFalse(engine.isAlive());
    }

    private AlertDialog showTextEdit(String message, int flags) {
        activity.showTextEdit("Name", message, "abc", flags);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText field(AlertDialog dialog) {
        return (EditText) shadowOf(dialog).getView();
    }

    private void click(AlertDialog dialog, int button) {
        // Idling after the click runs the callbacks the click posted.
        dialog.getButton(button).performClick();
        looper.idle();
    }

    @Test
    public void textEditReportsOkThroughCommitSendThroughSubmitAndCancelNothing() {
        AlertDialog dialog = showTextEdit("Your name", 0);
        EditText edit = field(dialog);
        assertEquals("abc", edit.getText().toString());
        // The cursor starts at 3, the end of "abc".
        assertEquals(3, edit.getSelectionStart());
        assertEquals("Your name", shadowOf(dialog).getMessage().toString());
        edit.setText("abcd");
        // OK reports the edited text through commitText.
        click(dialog, BUTTON_POSITIVE);
        dialog = showTextEdit("", 0);
        // The send action reports the unedited "abc" through submitText and closes the dialog;
        // Cancel after that reports nothing.
        field(dialog).onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertFalse(dialog.isShowing());
        click(showTextEdit("", 0), BUTTON_NEGATIVE);
        assertEquals(List.of("commitText abcd", "submitText abc"), received);
    }

    @Test
    public void textEditFlagsEmptyMessageAndReplacement() {
        int text = InputType.TYPE_CLASS_TEXT, multi = InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        int password = InputType.TYPE_TEXT_VARIATION_PASSWORD;
        // Bit 0 of flags adds multi-line and bit 1 adds password; the class is always text. For
        // example, 3 gives all three.
        int[] expected = {text, text | multi, text | password, text | multi | password};
        AlertDialog previous = null;
        for (int flags = 0; flags < 4; flags++) {
            AlertDialog dialog = showTextEdit("", flags);
            assertEquals(expected[flags], field(dialog).getInputType());
            // An empty message hides the message view.
            assertEquals(View.GONE, dialog.findViewById(android.R.id.message).getVisibility());
            // Each new dialog replaces the previous one, which is no longer showing.
            assertTrue(previous == null || !previous.isShowing());
            previous = dialog;
        }
    }

    @Test
    public void openUrlAddsHttpsOnlyWhereTheSchemeIsMissing() {
        activity.openUrl("example.com/page");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/page", intent.getDataString());
        activity.openUrl("http://example.com/");
        assertEquals("http://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        // From here, starting an activity that nothing handles throws, so the next call passes
        // only if openUrl absorbs the failure.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.openUrl("unhandled://link"); // no app for the scheme: nothing opens, no crash
    }

    @Test
    public void chooseSaveFileReportsThePickedDocumentOrNone() {
        activity.chooseSaveFile("notes.txt");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("text/plain", intent.getType());
        assertEquals("notes.txt", intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent picked = new Intent().setData(Uri.parse("content://docs/7"));
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, picked);
        // A cancel with no data reports an empty URI, and request code 99 is not the picker's, so
        // it reports nothing.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(99, Activity.RESULT_OK, picked);
        shadowOf(activity.getApplication()).checkActivities(true);
        // With no app to pick a document, the request reports an empty URI at once, which gives
        // the third entry.
        activity.chooseSaveFile("notes.txt");
        assertEquals(List.of("documentChosen content://docs/7", "documentChosen ", "documentChosen "),
            received);
    }

    @Test
    public void writeDocumentTruncatesAndReportsFailure() throws Exception {
        File file = File.createTempFile("document", ".txt");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "old and longer content");
        assertTrue(activity.writeDocument(Uri.fromFile(file).toString(), "new".getBytes()));
        // The file reads exactly "new", with none of the old longer content left behind, so the
        // write truncates.
        assertEquals("new", Files.readString(file.toPath()));
        // An unparsable URI and a folder that does not exist both return false instead of
        // throwing.
        assertFalse(activity.writeDocument("not a uri", "new".getBytes()));
        assertFalse(activity.writeDocument("file:///no/such/folder/document.txt", "new".getBytes()));
    }
}
