/*
 * Abstract Robolectric base that runs one app the way a user and Android would, with a Reader
 * socket standing in for its module. Before each test it starts the Reader and then builds the
 * settings activity. After each test it destroys any service that was built and closes the Reader.
 * A test changes preferences with change(), which runs the main looper. It delivers the queued
 * service starts with deliverStarts() and sends function keys with key(), which both idles and
 * delivers. It then reads the results from inputs(), beeped() and the Reader's queues. The service
 * field stays null until the first start is delivered or a test builds the service itself.
 */
package com.talvebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives one app as a user and Android do: its settings screen, the service starts it asks for,
 * function keys, and the android.rfid.INPUT broadcasts it sends; a Reader plays the module.
 */
public abstract class AppTest<A extends Activity, S extends Service> {

    /**
     * Broadcasts, service starts and stops all go through this application, and the tests read
     * them back from its shadow.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    private final Class<A> activityClass;
    private final Class<S> serviceClass;
    /**
     * The Reader turns this port number into the serialport.baseport property, so that serial port
     * N connects to the Reader's socket.
     */
    private final int serialPort;
    private final int contentId;
    protected Reader reader;
    protected ActivityController<A> activity;
    protected PreferenceFragment fragment;
    /**
     * Null until a start is delivered; stopApp destroys the service only when this is set.
     */
    protected ServiceController<S> service;

    protected AppTest(Class<A> activityClass, Class<S> serviceClass, int serialPort, int contentId) {
        this.activityClass = activityClass;
        this.serviceClass = serviceClass;
        this.serialPort = serialPort;
        this.contentId = contentId;
    }

    @Before
    public void startApp() throws Exception {
        // The Reader is created before anything else, so its system property is set before any
        // SerialPort is constructed.
        reader = new Reader(serialPort);
        activity = Robolectric.buildActivity(activityClass).setup();
        // setup() has taken the activity through create, start and resume, so the fragment is
        // attached and can be found by its container id.
        fragment = (PreferenceFragment) activity.get().getFragmentManager().findFragmentById(contentId);
    }

    @After
    public void stopApp() throws Exception {
        if (service != null) {
            service.destroy();
        }
        reader.close();
    }

    /** What the framework does when the user changes a preference on the screen. */
    protected void change(String key, Object value) {
        Preference preference = fragment.findPreference(key);
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        // As in the framework, a listener that returns false vetoes the change and the stored
        // value stays; with no listener the change is accepted.
        if (listener == null || listener.onPreferenceChange(preference, value)) {
            // Only two kinds of preference are handled: a switch needs a Boolean value and
            // anything else is cast to ListPreference with a String value.
            if (preference instanceof TwoStatePreference) {
                ((TwoStatePreference) preference).setChecked((Boolean) value);
            } else {
                ((ListPreference) preference).setValue((String) value);
            }
        }
        idle();
    }

    protected boolean checked(String key) {
        return ((TwoStatePreference) fragment.findPreference(key)).isChecked();
    }

    protected ListPreference list(String key) {
        return (ListPreference) fragment.findPreference(key);
    }

    protected static void idle() {
        // Robolectric's paused main looper runs posted work only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the service starts the app asked for to its one service, as Android does. */
    protected void deliverStarts() {
        Intent intent;
        // Each call removes one intent from the queue, so the loop stops once every start has been
        // delivered.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only the first intent builds and creates the service; later starts reuse the same
            // instance, as Android does.
            if (service == null) {
                service = Robolectric.buildService(serviceClass, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    protected void switchOn() {
        change("service_switch", true);
        deliverStarts();
    }

    protected void key(int keyCode, boolean down) {
        // The key's receivers run during idle(), and any service start they request is delivered
        // right after.
        app.sendBroadcast(new Intent("android.rfid.FUN_KEY").putExtra("keyCode", keyCode).putExtra("keydown", down));
        idle();
        deliverStarts();
    }

    protected List<Intent> inputs() {
        List<Intent> inputs = new ArrayList<>();
        // This list holds every broadcast of the test, so it only grows; callers compare sizes or
        // use indexes.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.rfid.INPUT".equals(intent.getAction())) {
                inputs.add(intent);
            }
        }
        return inputs;
    }

    /** Whether the app's Util played the beep since the last call; the service must have started. */
    protected static boolean beeped(Class<?> util, int beep) throws Exception {
        // Reflection reads the private static pool; the pool stays null until the service has
        // called initSoundPool, and the shadow lookup then fails.
        Field pool = util.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(null));
        boolean played = sounds.wasResourcePlayed(beep);
        // Clearing the played list makes each call report only the plays since the previous call.
        sounds.clearPlayed();
        return played;
    }

    protected static void assertInput(Intent intent, String data, boolean enter) {
        assertEquals(data, intent.getStringExtra("data"));
        // Using the opposite of the expected value as the default means a missing extra fails the
        // check.
        assertEquals(enter, intent.getBooleanExtra("enter", !enter));
    }

    /** The switch starts the service, which registers its receivers and does not read; off stops it. */
    @Test
    public void serviceSwitchStartsTheServiceWithoutReadingAndStopsIt() throws Exception {
        change("service_switch", true);
        // The service is built here from the started intent itself, so the test can check its
        // isConfig extra first.
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started.getBooleanExtra("isConfig", false));
        service = Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent("android.rfid.FUN_KEY")).isEmpty());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
        // The null intent and start id 2 match the call Android makes when it restarts a sticky
        // service.
        service.get().onStartCommand(null, 0, 2); // Android's restart of a sticky service
        assertNull(ShadowToast.getTextOfLatestToast());

        change("service_switch", false);
        // Robolectric only records the stop, so the test destroys the service itself and sets the
        // field to null to keep stopApp from destroying it again.
        assertEquals(serviceClass.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("android.rfid.FUN_KEY")).isEmpty());
        // connection() waits up to 5 s; null means the app never opened the serial port.
        assertNull(reader.connection());
    }

    /** A key switched off, or any key with the service switch off, starts nothing. */
    @Test
    public void functionKeyDoesNothingWhenSwitchedOff() throws Exception {
        switchOn();
        change("key_f3", false);
        key(KeyEvent.KEYCODE_F3, false);
        change("service_switch", false);
        key(KeyEvent.KEYCODE_F1, false);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(reader.connection());
    }

    /** A function key with no reader behind the port: the failed open is logged, and the next key still stops. */
    @Test
    public void functionKeysToggleWhenTheReaderCannotOpen() throws Exception {
        // With the server socket closed, SerialPort's connect fails.
        reader.close();
        switchOn();
        key(KeyEvent.KEYCODE_F1, false);
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            reported |= "open=false".equals(item.msg);
        }
        assertTrue(reported);
        key(KeyEvent.KEYCODE_F1, false);
        // The string is looked up by name because this shared class has no R of its own; each app
        // package has its own.
        int stopScan = app.getResources().getIdentifier("stop_scan", "string", app.getPackageName());
        assertEquals(app.getString(stopScan), ShadowToast.getTextOfLatestToast());
    }
}
