/*
 * Runs the shared AppTest checks and the HF app's own checks against ConfigActivity and HFService,
 * with the Reader on HFManager.Port. The Reader's replies map each command the service sends to a
 * fixed hex reply. passes() counts those commands to be sure that polling passes took place, then
 * idles so that the broadcasts the service posted are delivered. readCard() builds on passes() to
 * give the broadcasts of one answered pass.
 */
package com.talvebex.hfservice;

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

import com.dallatix.HF.HFManager;
import com.talvebex.AppTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The HF app's jobs, from its settings screen to android.rfid.INPUT. */
@RunWith(RobolectricTestRunner.class)
public class HFAppTest extends AppTest<ConfigActivity, HFService> {

    /**
     * All are upper-case hex, matching the Reader's keys: the first two are commands the service
     * sends and the other three are replies.
     */
    private static final String LEGIC = "040100438A";
    private static final String ISO14443A = "0401026098";
    private static final String CARD = "0801000412345678AB";
    private static final String CARD_14443A = "0801000488776655CD";
    private static final String NO_CARD = "0501000037AA";

    public HFAppTest() {
        super(ConfigActivity.class, HFService.class, HFManager.Port, R.id.config_content);
    }

    @After
    public void resetManager() {
        // Circulate is a static flag that lives on across tests in the same JVM, so each test ends
        // with it back at true.
        HFManager.Circulate = true;
    }

    /** Waits until the reader has seen the given command count more times, then runs the posted reads. */
    private void passes(String command, int count) throws Exception {
        // sent counts every command that is read, including unrelated ones. Each reader.command()
        // waits up to 5 s, so after 10 commands without count matches the test fails. For example,
        // with count 2 the loop ends at the second LEGIC.
        for (int seen = 0, sent = 0; seen < count; sent++) {
            assertTrue("the reader got no " + command, sent < 10);
            if (command.equals(reader.command())) {
                seen++;
            }
        }
        // The reads ran on other threads; idling delivers what they posted to the main looper.
        idle();
    }

    /** Starts reading with F1 while the reader answers Legic with CARD; the broadcasts of the first pass. */
    private List<Intent> readCard() throws Exception {
        // The reply is set before reading starts so that the very first pass gets CARD.
        reader.replies.put(LEGIC, CARD);
        switchOn();
        // The result is ignored; the call only clears earlier plays so that later checks see this
        // read alone.
        beeped(Util.class, R.raw.beep);
        key(KeyEvent.KEYCODE_F1, false);
        // The Reader writes each reply before it reads the next command, so a second LEGIC means
        // the first CARD reply has gone out.
        passes(LEGIC, 2);
        return inputs();
    }

    @Test
    public void settingsScreenShowsItsPreferences() {
        assertFalse(checked(ConfigFragment.KEY_SWITCH));
        assertEquals("None", list(ConfigFragment.KEY_PREFIX).getSummary());
        assertEquals("Enter", list(ConfigFragment.KEY_SUFFIX).getSummary());
        // The HF screen has no timeout preference.
        assertNull(fragment.findPreference(ConfigFragment.KEY_TIMEOUT));
        assertTrue(checked(ConfigFragment.KEY_CIRCULATE));
        assertTrue(checked(ConfigFragment.KEY_LEGIC));
        assertFalse(checked(ConfigFragment.KEY_1443A));
        assertFalse(checked(ConfigFragment.KEY_15693));
        for (String key : new String[]{ConfigFragment.KEY_F1, ConfigFragment.KEY_F7, ConfigFragment.KEY_VOICE}) {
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
        // A key-down event (true) toggles nothing and shows no toast; only the key-up event does.
        key(KeyEvent.KEYCODE_F1, true);
        assertNull(ShadowToast.getTextOfLatestToast());

        key(KeyEvent.KEYCODE_F1, false);
        assertEquals(app.getString(R.string.start_scan), ShadowToast.getTextOfLatestToast());
        assertNotNull(reader.connection());
        assertEquals(LEGIC, reader.command());

        key(KeyEvent.KEYCODE_F7, false);
        assertEquals(app.getString(R.string.stop_scan), ShadowToast.getTextOfLatestToast());
        assertNotNull(reader.closed());
    }

    @Test
    public void readingBroadcastsEachCardAndDropsTheNoCardReply() throws Exception {
        List<Intent> inputs = readCard();
        // With the default suffix, the card is sent with enter false and is followed by a separate
        // empty broadcast with enter true.
        assertInput(inputs.get(0), CARD, false);
        assertInput(inputs.get(1), "", true);
        assertTrue(beeped(Util.class, R.raw.beep));

        reader.replies.put(LEGIC, NO_CARD);
        // One pass is allowed to go by first, so a pass that may still have had CARD is not
        // counted before the baseline is taken.
        passes(LEGIC, 1);
        int before = inputs().size();
        passes(LEGIC, 2);
        assertEquals(before, inputs().size());
    }

    @Test
    public void prefixAndSuffixChoicesShapeTheBroadcast() throws Exception {
        // With these choices the enter broadcast comes first, and the card data ends with a tab.
        change(ConfigFragment.KEY_PREFIX, "3");
        change(ConfigFragment.KEY_SUFFIX, "2");
        change(ConfigFragment.KEY_VOICE, false);
        List<Intent> inputs = readCard();
        assertInput(inputs.get(0), "", true);
        assertInput(inputs.get(1), CARD + "\t", false);
        assertFalse(beeped(Util.class, R.raw.beep));
    }

    private void customPrefix(String text) {
        // Choosing "5" opens the dialog for a custom character.
        change(ConfigFragment.KEY_PREFIX, "5");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_custom_char)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void customPrefixIsStoredOrTheListGoesBack() {
        customPrefix("AB");
        assertEquals(app.getString(R.string.other, "AB"), list(ConfigFragment.KEY_PREFIX).getSummary());
        assertEquals("AB", SpUtils.getInstance(app).getPrefixCustomChar());
        assertEquals("5", list(ConfigFragment.KEY_PREFIX).getValue());

        change(ConfigFragment.KEY_PREFIX, "1");
        // A blank entry is rejected with a toast, and the list returns to its previous value, "1".
        customPrefix(" ");
        assertEquals(app.getString(R.string.content_null), ShadowToast.getTextOfLatestToast());
        assertEquals("1", list(ConfigFragment.KEY_PREFIX).getValue());
    }

    @Test
    public void continuousScanOffReadsOnePass() throws Exception {
        change(ConfigFragment.KEY_CIRCULATE, false);
        switchOn();
        key(KeyEvent.KEYCODE_F1, false);
        assertEquals(LEGIC, reader.command());
        // The second call waits its full 5 s, because with continuous scan off no further command
        // arrives.
        assertNull(reader.command());
    }

    @Test
    public void protocolSwitchChangesTheNextPass() throws Exception {
        reader.replies.put(LEGIC, CARD);
        reader.replies.put(ISO14443A, CARD_14443A);
        switchOn();
        key(KeyEvent.KEYCODE_F1, false);
        passes(LEGIC, 1);
        // The protocol is switched on while reading is running; the next pass sends the 14443A
        // command as well as LEGIC.
        change(ConfigFragment.KEY_1443A, true);
        passes(ISO14443A, 1);
        passes(LEGIC, 1);
        List<String> data = new ArrayList<>();
        for (Intent input : inputs()) {
            data.add(input.getStringExtra("data"));
        }
        // The replies of one pass are joined into a single data string.
        assertTrue(data.contains(CARD + CARD_14443A));
    }

    @Test
    public void screenOffClosesTheReaderAndScreenOnReopensIt() throws Exception {
        switchOn();
        key(KeyEvent.KEYCODE_F1, false);
        Socket first = reader.connection();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Screen-off closes the connection that was opened for reading.
        assertEquals(first, reader.closed());
        key(KeyEvent.KEYCODE_F1, false);
        assertEquals(app.getString(R.string.start_scan), ShadowToast.getTextOfLatestToast());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNotNull(reader.connection());
        // Commands from before the screen went off are dropped, so the LEGIC checked here belongs
        // to the reopened connection.
        reader.clearCommands();
        assertEquals(LEGIC, reader.command());
        key(KeyEvent.KEYCODE_F1, false);
        assertEquals(app.getString(R.string.stop_scan), ShadowToast.getTextOfLatestToast());
    }
}
