/*
 * Drives InstructLifeManager with a LifecycleRegistry the test steps by hand and with broadcasts
 * read back through Robolectric. setUp sets a zh locale, leaves one global instruction, 返回首页, and
 * adds two showTips entries. ON_START is expected to add the tips view, ON_RESUME to broadcast
 * set_wt_words, and ON_PAUSE to withdraw them. Spoken commands arrive as broadcasts on the
 * config's actionKey and reach the callback unless intercepted or paused. The help layer is
 * requested and reported through separate broadcasts.
 */
package com.qualerix.glass.instruct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qualerix.glass.instruc.R;
import com.qualerix.glass.instruct.entity.IInstructReceiver;
import com.qualerix.glass.instruct.entity.InstructEntity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The test plays the host: the Activity, its Lifecycle and the voice service's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class InstructLifeManagerTest {

    /**
     * The action of the help-layer command broadcast that showHelpLayer is expected to send.
     */
    static final String LAYER_COMMAND = "com.qualerix.glass.audio.layer.command";

    /**
     * Taken per test instance and restored in tearDown, so the zh default does not leak into other
     * tests.
     */
    private final Locale locale = Locale.getDefault();
    private final List<String> received = new ArrayList<>();
    private final List<Boolean> helpShown = new ArrayList<>();
    /**
     * Returned by the listener's onInterceptCommand; the test switches it on to check that a
     * command is swallowed.
     */
    private boolean intercept;

    private Activity activity;
    private LifecycleRegistry lifecycle;
    private InstructLifeManager manager;
    /**
     * Read after the entities are added; spoken commands are broadcast on this action.
     */
    private String actionKey;

    final IInstructReceiver record = new IInstructReceiver() {
        @Override
        public void onInstructReceive(Activity act, String key, InstructEntity entity) {
            received.add(key);
        }
    };

    @Before
    public void setUp() {
        // The expected tips text and word list are the zh names and their pinyin.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        VoiceInstruction.init(RuntimeEnvironment.getApplication());
        // Cleared first so the expected word list holds only this one global entry.
        VoiceInstruction.getInstance().clearGlobalInstruct()
                .addGlobalInstruct(new InstructEntity().setName("返回首页").setCallback(record));

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        lifecycle = new LifecycleRegistry(new LifecycleOwner() {
            @Override
            public Lifecycle getLifecycle() {
                // The registry is its own owner's lifecycle; it starts INITIALIZED, so the manager
                // adds and sends nothing until the test moves it.
                return lifecycle;
            }
        });
        manager = new InstructLifeManager(activity, lifecycle, new InstructLifeManager.IInstructLifeListener() {
            @Override
            public void onTipsUiReady() {
            }

            @Override
            public boolean onInterceptCommand(String cmd) {
                return intercept;
            }

            @Override
            public void onHelpLayerShow(boolean isShow) {
                helpShown.add(isShow);
            }
        });
        // Both are showTips entries, so both names appear in the tips text as "拍照/录像".
        manager.addInstructEntity(new InstructEntity().setName("拍照").setShowTips(true).setCallback(record));
        manager.addInstructEntity(new InstructEntity().setName("录像").setShowTips(true).setCallback(record));
        actionKey = manager.getInstructConfig().getActionKey();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Searches newest first and returns null when no broadcast has that action.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    static void speak(Activity activity, String actionKey, String command) {
        activity.sendBroadcast(new Intent(actionKey).putExtra(InstructLifeManager.PARAM_OFFLINE_ORDER, command));
        // Idling the main looper makes the registered receiver run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pinyin of each instruction named in set_wt_words, and whether it is global. */
    static List<String> words(Intent setWords) throws Exception {
        JSONObject json = new JSONObject(setWords.getStringExtra(VoiceInstruction.PARAM_WORDS_CONTENT));
        JSONArray instructs = json.getJSONArray("instructs");
        List<String> words = new ArrayList<>();
        for (int i = 0; i < instructs.length(); i++) {
            // Reads keys[0]; with only names set, that is the zh key.
            JSONObject key = instructs.getJSONObject(i).getJSONArray("keys").getJSONObject(0);
            words.add(key.getString("name") + ":" + key.getString("pinYin")
                    + (instructs.getJSONObject(i).getBoolean("global") ? ":global" : ""));
        }
        return words;
    }

    @Test
    public void lifecycleAddsTipsThenSendsAndWithdrawsWords() throws Exception {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
        View tips = activity.findViewById(R.id.voice_instruction_tips);
        assertEquals("拍照/录像", ((TextView) tips.findViewById(R.id.voice_tips_tips_tv)).getText().toString());

        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        Intent setWords = lastBroadcast(VoiceInstruction.COMMAND_ACTION);
        assertEquals(VoiceInstruction.COMMAND_SET_WT_WORDS, setWords.getStringExtra(VoiceInstruction.ITENT_COMMAND));
        assertEquals(actionKey, new JSONObject(setWords.getStringExtra(VoiceInstruction.PARAM_WORDS_CONTENT)).getString("actionKey"));
        // The global entry comes first, then the activity's entries in the order they were added;
        // the pinyin comes from completPinYin.
        assertEquals("[返回首页:fan hui shou ye:global, 拍照:pai zhao, 录像:lu xiang]", words(setWords).toString());

        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        Intent clear = lastBroadcast(VoiceInstruction.COMMAND_ACTION);
        assertEquals(VoiceInstruction.COMMAND_CLEAR_VT_WORDS, clear.getStringExtra(VoiceInstruction.ITENT_COMMAND));
        // The clear command names the same actionKey as the remove id.
        assertEquals(actionKey, clear.getStringExtra(VoiceInstruction.PARAM_REMOVE_ID));

        manager.setMenuShowing(false);
        manager.setLeftBackShowing(false);
        assertEquals(View.GONE, tips.findViewById(R.id.voice_tips_menu_lay).getVisibility());
        assertEquals(View.GONE, tips.findViewById(R.id.voice_tips_left_back_lay).getVisibility());
        manager.hideTipsLayer();
        assertEquals(View.GONE, tips.getVisibility());
        manager.showTipsLayer();
        assertEquals(View.VISIBLE, tips.getVisibility());
    }

    @Test
    public void managerMadeOnAResumedLifecycleAddsTipsAndSendsWords() throws Exception {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        Activity resumed = Robolectric.buildActivity(Activity.class).setup().get();
        // A manager made on a lifecycle already at ON_RESUME adds its tips and sends words at
        // once; it has no entries of its own, so only the global one is listed.
        new InstructLifeManager(resumed, lifecycle, null);
        assertNotNull(resumed.findViewById(R.id.voice_instruction_tips));
        assertEquals("[返回首页:fan hui shou ye:global]", words(lastBroadcast(VoiceInstruction.COMMAND_ACTION)).toString());
    }

    @Test
    public void spokenCommandRunsCallbackUnlessInterceptedOrBelowAllowableState() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        // Both the activity's entry and the global one reach the callback; the global one also
        // shows a toast with its name.
        speak(activity, actionKey, "拍照");
        speak(activity, actionKey, "返回首页");
        assertEquals("[拍照, 返回首页]", received.toString());
        assertEquals("返回首页", ShadowToast.getTextOfLatestToast());

        intercept = true;
        // An intercepted command never reaches the callback.
        speak(activity, actionKey, "录像");
        intercept = false;
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        // After ON_PAUSE the command is dropped, so received stays at 2.
        speak(activity, actionKey, "录像");
        assertEquals(2, received.size());
    }

    @Test
    public void helpLayerIsAskedOfTheVoiceServiceAndItsStateReachesTheListener() {
        // Requested before any lifecycle event; it only sends the command broadcast.
        manager.showHelpLayer();
        Intent command = lastBroadcast(LAYER_COMMAND);
        assertEquals("CONTROL_HELP_LAYER", command.getStringExtra("LAYER_ITENT_COMMAND"));
        assertEquals(activity.getPackageName(), command.getStringExtra("PACKAGE_NAME"));
        assertTrue(command.getBooleanExtra("show_state", false));
        assertTrue(command.hasCategory(Intent.CATEGORY_INFO));

        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // The state broadcast carries CATEGORY_INFO and show_state; the listener is expected to
        // get true exactly once.
        activity.sendBroadcast(new Intent("com.qualerix.ai.instruct.help.layer")
                .addCategory(Intent.CATEGORY_INFO).putExtra("show_state", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true]", helpShown.toString());
    }
}
