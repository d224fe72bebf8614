package com.talvebex.lf125kservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.dallatix.LF125K.Lf125KManager;
import com.talvebex.AppTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The LF app's jobs, from its settings screen to android.rfid.INPUT. */
@RunWith(RobolectricTestRunner.class)
public class Lf125kAppTest extends AppTest<ConfigActivity, Lf125kService> {

    private static final String ID = "0A1B2C3D4E";

    public Lf125kAppTest() {
        super(ConfigActivity.class, Lf125kService.class, Lf125KManager.Port, R.id.config_content);
    }

    @After
    public void resetManager() {
        Lf125KManager.Hex = true;
    }

    /** Starts reading with F1 and waits for the reader's connection. */
    private Socket startReading() throws Exception {
        switchOn();
        key(KeyEvent.KEYCODE_F1, false);
        return reader.connection();
    }

    /** A card frame as the reader sends it: byte 2, ten id characters, two check characters, CR LF, byte 3. */
    private static byte[] frame(int start, String id) {
        byte[] frame = (" " + id + "3A\r\n\u0003").getBytes(StandardCharsets.US_ASCII);
        frame[0] = (byte) start;
        return frame;
    }

    /** Sends a frame and waits until the service has broadcast at least the given count in all. */
    private List<Intent> read(byte[] frame, int count) throws Exception {
        reader.send(frame);
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            idle();
            List<Intent> inputs = inputs();
            if (inputs.size() >= count) {
                return inputs;
            }
        }
        return inputs();
    }

    @Test
    public void settingsScreenShowsItsPreferences() {
        assertFalse(checked(ConfigFragment.KEY_SWITCH));
        assertEquals("None", list(ConfigFragment.KEY_PREFIX).getSummary());
        assertEquals("Enter", list(ConfigFragment.KEY_SUFFIX).getSummary());
        assertNull(fragment.findPreference(ConfigFragment.KEY_TIMEOUT));
        assertNull(fragment.findPreference("key_legic"));
        for (String key : new String[]{ConfigFragment.KEY_HEX, ConfigFragment.KEY_F1, ConfigFragment.KEY_F7, ConfigFragment.KEY_VOICE}) {
            assertTrue(checked(key));
        }
    }

    @Test
    public void aboutShowsVersionPortAndPower() {
        activity.get().findViewById(R.id.config_about).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.about_this), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(app.getString(R.string.version) + "1.4 (13,Power_Rfid)",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void functionKeyTogglesReading() throws Exception {
        switchOn();
        key(KeyEvent.KEYCODE_F1, true);
        assertNull(ShadowToast.getTextOfLatestToast());

        key(KeyEvent.KEYCODE_F1, false);
        assertEquals(app.getString(R.string.start_scan), ShadowToast.getTextOfLatestToast());
        assertNotNull(reader.connection());

        key(KeyEvent.KEYCODE_F5, false);
        assertEquals(app.getString(R.string.stop_scan), ShadowToast.getTextOfLatestToast());
        assertNotNull(reader.closed());
    }

    @Test
    public void readingBroadcastsEachCardAndDropsBadFrames() throws Exception {
        startReading();
        beeped(Util.class, R.raw.beep);
        List<Intent> inputs = read(frame(2, ID), 2);
        assertInput(inputs.get(0), ID, false);
        assertInput(inputs.get(1), "", true);
        assertTrue(beeped(Util.class, R.raw.beep));

        read(frame(2, ID.toLowerCase()), 3);
        read(frame(3, ID), 3);
        inputs = read(frame(2, ID), 3);
        assertEquals(4, inputs.size());
        assertInput(inputs.get(2), ID, false);
    }

    @Test
    public void prefixAndSuffixChoicesShapeTheBroadcast() throws Exception {
        change(ConfigFragment.KEY_PREFIX, "3");
        change(ConfigFragment.KEY_SUFFIX, "1");
        change(ConfigFragment.KEY_VOICE, false);
        startReading();
        beeped(Util.class, R.raw.beep);
        List<Intent> inputs = read(frame(2, ID), 2);
        assertEquals(2, inputs.size());
        assertInput(inputs.get(0), "", true);
        assertInput(inputs.get(1), ID + " ", false);
        assertFalse(beeped(Util.class, R.raw.beep));
    }

    private void customSuffix(String text, int button) {
        change(ConfigFragment.KEY_SUFFIX, "5");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_custom_char)).setText(text);
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void customSuffixIsStoredOrTheListGoesBack() {
        customSuffix("#", DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.other, "#"), list(ConfigFragment.KEY_SUFFIX).getSummary());
        assertEquals("#", SpUtils.getInstance(app).getSuffixCustomChar());
        assertEquals("5", list(ConfigFragment.KEY_SUFFIX).getValue());

        change(ConfigFragment.KEY_SUFFIX, "2");
        customSuffix("x", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("2", list(ConfigFragment.KEY_SUFFIX).getValue());
        assertEquals("", SpUtils.getInstance(app).getSuffixCustomChar());
    }

    @Test
    public void hexSwitchOffSendsThePaddedDecimal() throws Exception {
        startReading();
        change(ConfigFragment.KEY_HEX, false);
        read(frame(2, "0A1B2C3D4@"), 1); // passes the character check, but is no hex number
        List<Intent> inputs = read(frame(2, ID), 2);
        assertInput(inputs.get(0), "0002899278", false);
    }

    @Test
    public void screenOffClosesTheReaderAndScreenOnReopensIt() throws Exception {
        Socket first = startReading();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(first, reader.closed());
        key(KeyEvent.KEYCODE_F1, false);
        assertEquals(app.getString(R.string.start_scan), ShadowToast.getTextOfLatestToast());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNotNull(reader.connection());
        Thread.sleep(100);
        assertInput(read(frame(2, ID), 1).get(0), ID, false);
    }
}
