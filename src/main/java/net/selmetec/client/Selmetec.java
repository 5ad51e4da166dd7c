/*
 * Hosts native code from the "otclient" library in a NativeActivity and offers public methods for
 * platform services: microphone permission, safe-area insets, a fatal error dialog, text entry
 * dialogs, opening links, and choosing and writing a save document. Results go back through the
 * static native callbacks at the end of the class: commitText and submitText from the text dialog,
 * documentChosen from the picker, and microphoneGranted from the permission result. UI work is
 * posted to the main thread with runOnUiThread, while displayFatalError blocks its caller on a
 * semaphore until the dialog's button releases it. The system bars are kept in immersive mode, and
 * bars the user reveals are hidden again after a delay through one shared Handler and the
 * barsRevealedAt timestamp.
 */
package net.selmetec.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.DisplayCutout;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.OutputStream;
import java.util.concurrent.Semaphore;

public class Selmetec extends NativeActivity {
    static {
        // Runs once when the class is initialized, before any instance exists, so the native
        // methods declared below are bound before they can be called.
        System.loadLibrary("otclient");
    }

    /**
     * Only read and written on the main thread, in runOnUiThread blocks and dialog listeners, so
     * at most one text dialog is tracked.
     */
    private AlertDialog activeDialog = null;

    /**
     * Request codes let onRequestPermissionsResult and onActivityResult tell their own results
     * apart.
     */
    private static final int MICROPHONE_REQUEST = 1;
    private static final int SAVE_DOCUMENT_REQUEST = 2;

    // Blocks the calling thread until the user has closed the error dialog
    private final Semaphore fatalClosed =
        new Semaphore(0, true);

    /**
     * Volatile because the main thread writes it and getSafeInsets may be read from another
     * thread; the listener replaces the whole array instead of editing entries, so a reader gets
     * one consistent set. All zeros until insets are first applied.
     */
    private volatile int[] safeInsets = new int[4]; // left, top, right, bottom

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * BARS_SHOWN_MS is a compile-time constant, so this forward reference is allowed; with -4000,
     * uptime 10000 gives remaining 4000 - 14000 = -10000, clamped to a delay of 0.
     */
    private long barsRevealedAt = -BARS_SHOWN_MS; // so the bars are hidden right away at launch
    private static final int BARS_SHOWN_MS = 4000;

    /**
     * Plain immersive rather than sticky: a swipe reveals the bars and clears these flags, which
     * fires the visibility listener set up in onCreate.
     */
    private final Runnable hideBars = () ->
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN);

    /**
     * If the permission is already granted, nothing is requested and microphoneGranted is not
     * called from here.
     */
    public void requestMicrophone() {
        runOnUiThread(() -> {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE_REQUEST);
            }
        });
    }

    /**
     * @see android.app.Activity#onRequestPermissionsResult(int, String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only one permission is requested, so the first entry decides; an empty result, as when
        // the request is interrupted, or a denial calls nothing.
        if (requestCode == MICROPHONE_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            microphoneGranted();
        }
    }

    // Safe areas in pixels: left, top, right, bottom
    public int[] getSafeInsets() {
        return safeInsets;
    }

    private void scheduleHideBars() {
        handler.removeCallbacks(hideBars);
        // Example: revealed at 5000, now 6500, so 4000 - 1500 = 2500 ms remain; removing the old
        // callback first keeps a single pending hide.
        long remaining = BARS_SHOWN_MS - (SystemClock.uptimeMillis() - barsRevealedAt);
        handler.postDelayed(hideBars, Math.max(0, remaining));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display from sleeping while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
            int left = 0, top = 0, right = 0, bottom = 0;
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                left = cutout.getSafeInsetLeft();
                top = cutout.getSafeInsetTop();
                right = cutout.getSafeInsetRight();
                bottom = cutout.getSafeInsetBottom();
            }
            // Rounded corner data exists from Android 12 on; only the left corners are read, and
            // their half radius raises top and bottom. Example: no cutout and a 60 px radius give
            // top 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                RoundedCorner topLeft = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
                RoundedCorner bottomLeft = insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
                // Keep at least half the corner radius clear at the top and bottom
                if (topLeft != null) {
                    top = Math.max(top, topLeft.getRadius() / 2);
                }
                if (bottomLeft != null) {
                    bottom = Math.max(bottom, bottomLeft.getRadius() / 2);
                }
            }
            safeInsets = new int[]{left, top, right, bottom};
            // Passing the insets on keeps the decor view's default inset handling.
            return view.onApplyWindowInsets(insets);
        });

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            // A cleared hide-navigation bit means the bars are showing. Before the window has
            // focus they were not revealed but not yet hidden, as at launch.
            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 && hasWindowFocus()) {
                // The bars were revealed; hide them again after a while
                barsRevealedAt = SystemClock.uptimeMillis();
                // A fresh reveal time gives the bars the full 4000 ms before hiding.
                scheduleHideBars();
            }
        });
    }

    /**
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            scheduleHideBars();
        } else {
            // Losing focus cancels the pending hide, so the bars stay while another window has
            // focus; regaining focus schedules it with whatever time remains.
            handler.removeCallbacks(hideBars);
        }
    }

    /**
     * Must be called from a thread other than the main thread, because the main thread has to stay
     * free to handle the Close click that releases the permit.
     */
    public void displayFatalError(String text) {
        runOnUiThread(() -> new AlertDialog.Builder(Selmetec.this)
            .setTitle("Selmetec - fatal error")
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton("Close", (dialog, which) -> fatalClosed.release())
            .show());
        try {
            // The semaphore starts with zero permits, so this waits for the Close click; an
            // interrupt returns without waiting for the dialog.
            fatalClosed.acquire();
        } catch (InterruptedException e) {
            // Ignored
        }
    }

    // Shows a text input dialog; flag 1 makes it multi-line, flag 2 hides the input
    public void showTextEdit(String title, String message, String text, int flags) {
        runOnUiThread(() -> {
            // The replaced dialog is dismissed without calling commitText or submitText.
            if (activeDialog != null) {
                // Only one dialog at a time
                activeDialog.dismiss();
                activeDialog = null;
            }
            final EditText edit = new EditText(this);
            // Example: flags 3 gives multi-line text with the password variation; flags 0 gives
            // plain single-line text.
            boolean multi = (flags & 0x1) != 0;
            int inputType = multi ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT;
            if ((flags & 0x2) != 0) {
                inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
            edit.setInputType(inputType);
            // Only single-line input gets a Send action; in multi-line input, Enter adds a new
            // line.
            if (!multi) {
                edit.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                edit.setOnEditorActionListener((v, actionId, event) -> {
                    // If the user hits Send/Enter, the text is submitted and the dialog closed
                    if (activeDialog != null) {
                        // The Send path reports through submitText, while OK reports through
                        // commitText; Cancel reports nothing.
                        submitText(edit.getText().toString());
                        activeDialog.dismiss();
                        activeDialog = null;
                    }
                    // Returning true consumes every editor action, whatever its id.
                    return true;
                });
            }
            edit.setText(text);
            // Puts the cursor after the initial text; text and message must not be null.
            edit.setSelection(text.length());
            edit.requestFocus();
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(edit)
                .setPositiveButton("OK", (dialog, which) -> {
                    commitText(edit.getText().toString());
                    activeDialog = null;
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    dialog.cancel();
                    activeDialog = null;
                });
            if (!message.isEmpty()) {
                builder.setMessage(message);
            }
            activeDialog = builder.create();
            // Opens the soft keyboard as soon as the dialog appears.
            activeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            activeDialog.show();
        });
    }

    public void openUrl(String url) {
        if (!url.contains("://"))
            url = "https://" + url;
        try {
            // Unlike the dialogs, this starts the activity on the calling thread.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No app handles the link; nothing is opened
        }
    }

    /* Lets the native code pick a document to save to; the result is passed to documentChosen */
    public void chooseSaveFile(String proposedName) {
        runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, proposedName);
            try {
                startActivityForResult(intent, SAVE_DOCUMENT_REQUEST);
            } catch (ActivityNotFoundException e) {
                // An empty string means no document was chosen, the same value a cancelled picker
                // yields in onActivityResult.
                documentChosen(""); // no file picker available
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SAVE_DOCUMENT_REQUEST) {
            return;
        }
        Uri uri = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            uri = data.getData();
        }
        // A cancelled picker or a result without data gives "".
        documentChosen((uri != null) ? uri.toString() : "");
    }

    public boolean writeDocument(String uriString, byte[] content) {
        try {
            Uri uri = Uri.parse(uriString);
            // The stream is closed before true is returned; if closing fails, the exception is
            // caught and false is returned.
            try (OutputStream os = getContentResolver().openOutputStream(uri, "wt")) {
                // Mode "wt" truncates an existing document
                if (os != null) {
                    os.write(content);
                    return true;
                }
            }
        } catch (Exception e) {
            // Handled by returning false
        }
        // Reached when no stream is opened or when parsing, opening, writing or closing throws.
        return false;
    }

    /**
     * Implemented in the loaded native library; static, so the activity instance is not passed
     * along.
     */
    public static native void commitText(String text);
    public static native void documentChosen(String uri);
    public static native void microphoneGranted();
    public static native void submitText(String text);
}
