// Stand-in for the native engine library "otclient": it implements Selmetec's native methods by
// keeping, in order, what the engine received ("commitText hello", "microphoneGranted", ...), so
// that the engine's caller, a test, can read it and clear it.
package net.selmetec.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.selmetec.client.Selmetec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Selmetec.class)
public class ShadowSelmetec extends ShadowNativeActivity {

    public static final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void commitText(String text) {
        received.add("commitText " + text);
    }

    @Implementation
    protected static void documentChosen(String uri) {
        received.add("documentChosen " + uri);
    }

    @Implementation
    protected static void microphoneGranted() {
        received.add("microphoneGranted");
    }

    @Implementation
    protected static void submitText(String text) {
        received.add("submitText " + text);
    }
}
