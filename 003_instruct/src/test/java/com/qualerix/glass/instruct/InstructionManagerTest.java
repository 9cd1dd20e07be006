/*
 * Robolectric tests that drive InstructionManager through an activity's start, resume and pause,
 * through spoken commands, through the help dialog and through a voice-server restart, checking
 * the broadcasts and UI each step produces. Before every test, setUp registers one global entry
 * and builds a config of five user entries, all sharing the record callback that appends each
 * delivered key to received. The listener claims "录像", so that word never reaches received. setUp
 * calls onStart, and each test calls onResume or onPause itself. The speak, lastBroadcast and
 * words helpers come from InstructLifeManagerTest.
 */
package com.qualerix.glass.instruct;

import static com.qualerix.glass.instruct.InstructLifeManagerTest.LAYER_COMMAND;
import static com.qualerix.glass.instruct.InstructLifeManagerTest.lastBroadcast;
import static com.qualerix.glass.instruct.InstructLifeManagerTest.speak;
import static com.qualerix.glass.instruct.InstructLifeManagerTest.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualerix.glass.instruc.R;
import com.qualerix.glass.instruct.entity.EntityKey;
import com.qualerix.glass.instruct.entity.IInstructReceiver;
import com.qualerix.glass.instruct.entity.InstructConfig;
import com.qualerix.glass.instruct.entity.InstructEntity;
import com.qualerix.glass.instruct.type.NumberKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstructionManagerTest {

    /**
     * Id that speak addresses commands to, and that onPause must send back as PARAM_REMOVE_ID.
     */
    private static final String ACTION_KEY = "com.example.MainActivity.Instruction";
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    /**
     * Keys in the order record received them; JUnit builds a new test instance per test, so it
     * starts empty each time.
     */
    private final List<String> received = new ArrayList<>();
    private Activity activity;
    private InstructionManager manager;

    /**
     * Shared callback for every entry; it keeps only the key, so assertions compare keys in
     * arrival order.
     */
    private final IInstructReceiver record = new IInstructReceiver() {
        @Override
        public void onInstructReceive(Activity act, String key, InstructEntity entity) {
            received.add(key);
        }
    };

    /** An entry spoken with a page number, listed once under its help text. */
    private InstructEntity page(String name) {
        // Both page entries carry the same help text "第几页", and the special help column lists it
        // once rather than once per entry.
        NumberKey type = new NumberKey(EntityKey.Language.zh, "第", "页", "第几页");
        return new InstructEntity().setType(type).setCallback(record).setKeyMap(Collections.singletonMap(
                EntityKey.Language.zh, new EntityKey(EntityKey.Language.zh, name).setHelpContent("第几页")));
    }

    @Before
    public void setUp() {
        VoiceInstruction.init(RuntimeEnvironment.getApplication());
        // Clearing first means this test run's global list holds only "返回首页" from here; the words
        // list still shows the help words as global.
        VoiceInstruction.getInstance().clearGlobalInstruct()
                .addGlobalInstruct(new InstructEntity().setName("返回首页").setCallback(record));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        InstructConfig config = new InstructConfig().setActionKey(ACTION_KEY)
                .addInstructEntity(new InstructEntity().setName("拍照").setShowTips(true).setCallback(record))
                .addInstructEntity(new InstructEntity().setName("录像").setShowTips(true).setCallback(record))
                .addInstructEntity(new InstructEntity().setName("放大").setCallback(record))
                .addInstructEntity(page("第一页"))
                .addInstructEntity(page("第二页"));
        // The listener sees each command before the entry callback; returning true for "录像"
        // consumes it, so received never gets that key.
        manager = new InstructionManager(activity, false, config, new InstructionManager.IInstructionListener() {
            @Override
            public boolean onReceiveCommand(String command) {
                return "录像".equals(command);
            }
        });
        manager.onStart();
    }

    /**
     * Assumes the help layer is the most recent dialog Robolectric saw shown, which holds while
     * these tests open no other dialog.
     */
    private Dialog helpLayer() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Every child of the column must be a TextView, or the cast throws.
     */
    private List<String> column(int id) {
        ViewGroup lay = helpLayer().findViewById(id);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < lay.getChildCount(); i++) {
            texts.add(((TextView) lay.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * Advances the main looper's virtual clock so delayed posts, such as the help layer's
     * auto-hide, run without real waiting.
     */
    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void activityDrivesWordsTipsAndCommands() throws Exception {
        // The tip text joins the entries that have showTips set, with "/", in the order they were
        // added.
        assertEquals("拍照/录像", ((TextView) activity.findViewById(R.id.voice_tips_tips_tv)).getText().toString());

        manager.onResume();
        Intent setWords = lastBroadcast(VoiceInstruction.COMMAND_ACTION);
        assertEquals(VoiceInstruction.COMMAND_SET_WT_WORDS, setWords.getStringExtra(VoiceInstruction.ITENT_COMMAND));
        // Each word is "name:pinyin". User entries come first in insertion order, then global ones
        // with a ":global" suffix.
        assertEquals("[拍照:pai zhao, 录像:lu xiang, 放大:fang da, 第一页:di yi ye, 第二页:di er ye,"
                + " 显示帮助:xian shi bang zhu:global, 关闭帮助:guan bi bang zhu:global, 返回首页:fan hui shou ye:global]",
                words(setWords).toString());

        speak(activity, ACTION_KEY, "拍照");
        speak(activity, ACTION_KEY, "录像");
        speak(activity, ACTION_KEY, "第二页");
        // "录像" is missing because the listener consumed it; "第二页" reaches record through its page
        // entry.
        assertEquals("[拍照, 第二页]", received.toString());

        manager.onPause();
        Intent clear = lastBroadcast(VoiceInstruction.COMMAND_ACTION);
        assertEquals(VoiceInstruction.COMMAND_CLEAR_VT_WORDS, clear.getStringExtra(VoiceInstruction.ITENT_COMMAND));
        assertEquals(ACTION_KEY, clear.getStringExtra(VoiceInstruction.PARAM_REMOVE_ID));
    }

    @Test
    public void spokenHelpShowsFourColumnsAndClosesByWordBackKeyOrItself() {
        // The user words split in turn between columns: "拍照" (first) left, "录像" (second) right,
        // "放大" (third) left. The page entries go to the special column.
        speak(activity, ACTION_KEY, "显示帮助");
        assertTrue(manager.isHelpLayerShowing());
        assertEquals("[显示帮助, 关闭帮助, 返回首页]", column(R.id.voice_help_global_lay).toString());
        assertEquals("[拍照, 放大]", column(R.id.voice_help_user_left_lay).toString());
        assertEquals("[录像]", column(R.id.voice_help_user_right_lay).toString());
        assertEquals("[第几页]", column(R.id.voice_help_user_special_lay).toString());

        speak(activity, ACTION_KEY, "关闭帮助");
        assertFalse(helpLayer().isShowing());

        speak(activity, ACTION_KEY, "显示帮助");
        // Back returns true while it closes the help layer, and false once nothing is showing.
        assertTrue(manager.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertFalse(helpLayer().isShowing());
        assertFalse(manager.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));

        speak(activity, ACTION_KEY, "显示帮助");
        // Four seconds of looper time are enough for the help layer to hide itself.
        wait(4);
        assertFalse(helpLayer().isShowing());
    }

    @Test
    public void eachShowStartsTheFourSecondsAfresh() {
        // Timeline: shown at 0 and again at 3. At 5 it is still up, only 2 seconds after the
        // reshow. At 7 it is gone, 4 seconds after the reshow.
        manager.showHelpLayer();
        wait(3);
        manager.showHelpLayer();
        wait(2);
        assertTrue(manager.isHelpLayerShowing());
        wait(2);
        assertFalse(manager.isHelpLayerShowing());
    }

    @Test
    public void voiceServerRestartResendsTheWordsOnceAndRecoveryResets() {
        VoiceInstruction.restartVoiceServer(activity, "com.example", true, false, true, manager);
        Intent restart = lastBroadcast(LAYER_COMMAND);
        assertEquals("RESTART_AUDIO_SERVER", restart.getStringExtra("LAYER_ITENT_COMMAND"));
        assertEquals("com.example", restart.getStringExtra("PACKAGE_NAME"));
        assertTrue(restart.getBooleanExtra("MUST_RESTART", false));
        assertTrue(restart.hasCategory(Intent.CATEGORY_INFO));
        // A restart request alone sends no word command.
        assertEquals(null, lastBroadcast(VoiceInstruction.COMMAND_ACTION));

        // Two restart notices are sent, yet the count below expects a single SET_WT_WORDS among
        // all broadcasts.
        for (int i = 0; i < 2; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent("com.qualerix.glass.audio.restart.cast").putExtra("REAL_RESTART", true));
            // Idling delivers the broadcast to the registered receiver before the next one is
            // sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        int sent = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (VoiceInstruction.COMMAND_SET_WT_WORDS.equals(intent.getStringExtra(VoiceInstruction.ITENT_COMMAND))) {
                sent++;
            }
        }
        assertEquals(1, sent);

        VoiceInstruction.recoveryVoiceServer(activity);
        // Recovery broadcasts the same layer command with an empty package name.
        assertEquals("", lastBroadcast(LAYER_COMMAND).getStringExtra("PACKAGE_NAME"));
    }
}
