/*
 * Sends command broadcasts to the offline voice recognition service and keeps a process-wide list
 * of global commands. A lazily created singleton holds the application Context set by init. The
 * instance send methods call getPackageName on that Context, so init must run before them.
 * InstructionManager copies the global list into its own config when it is built, pushes config
 * words through sendAddWtWordsCast and withdraws them by action key. The static restart and
 * recovery methods take their own Context instead.
 */
package com.qualerix.glass.instruct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.qualerix.glass.instruct.entity.InstructConfig;
import com.qualerix.glass.instruct.entity.InstructEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 跟离线语音识别模块通信的类
 * 1. 关联app模块的语音词，发送给离线识别模块
 * 2. 关联清除语音广播
 */
public class VoiceInstruction {

    private static final String TAG = VoiceInstruction.class.getSimpleName();

    public static final String COMMAND_ACTION = "com.qualerix.ai.audioai.offline.command";
    public static final String ITENT_COMMAND = "ITENT_COMMAND";

    /**
     * Values for the ITENT_COMMAND extra: one registers a word set, the other clears it.
     */
    public static final String COMMAND_SET_WT_WORDS = "set_wt_words";
    public static final String COMMAND_CLEAR_VT_WORDS = "clear_vt_words";

    public static final String PARAM_WORDS_CONTENT = "WordsContent";  // obj.toString  需要与离线识别哪边一致
    public static final String PARAM_REMOVE_ID = "RemoveId"; // 传ActionKey，用于告诉那边取消的是哪组指令
    public static final String PARAM_SKILL_PACKAGE = "SkillPackage"; // 表明这个包关联哪个指令

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private static volatile VoiceInstruction mInstance;
    /**
     * Set only by init. Every instance send method dereferences it, so it must be non-null before
     * those are called.
     */
    Context mAppContext;
    private List<InstructEntity> mGlobalInstruct = new ArrayList<>();

    private VoiceInstruction() {}

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second check stops two threads from each creating one.
     */
    public static VoiceInstruction getInstance() {
        if (mInstance == null) {
            synchronized (VoiceInstruction.class) {
                if (mInstance == null) {
                    mInstance = new VoiceInstruction();
                }
            }
        }
        return mInstance;
    }

    /**
     * 设置运行的上下文
     *
     * @param appContext app对应的上下文
     */
    public static void init(Context appContext) {
        getInstance().mAppContext = appContext;
    }

    /**
     * Returns the live list, not a copy; add, remove and clear change it under this object's lock.
     */
    public List<InstructEntity> getGlobalInstruct() {
        return mGlobalInstruct;
    }

    public VoiceInstruction addGlobalInstruct(InstructEntity entity) {
        synchronized (this) {
            if (entity != null) {
                // The pinyin is completed before validation, so check sees the filled-in entity.
                // Entities that fail the check are dropped silently, and duplicates are not
                // filtered.
                entity.completPinYin();
                if (entity.check() && mGlobalInstruct != null) {
                    mGlobalInstruct.add(entity);
                }
            }
        }
        return this;
    }

    public VoiceInstruction removeGlobalInstruct(InstructEntity entity) {
        synchronized (this) {
            // Removal needs the entity to pass check. It then removes by the list's equals match.
            if (null != entity && entity.check()) {
                if (null != mGlobalInstruct) {
                    mGlobalInstruct.remove(entity);
                }
            }
        }
        return this;
    }

    public VoiceInstruction clearGlobalInstruct() {
        synchronized (this) {
            if (null != mGlobalInstruct) {
                mGlobalInstruct.clear();
            }
        }
        return this;
    }

    /**
     * 取消关联语音指令
     *
     * @param removeId 清除id
     */
    public void sendRemoveWtWordsCast(String removeId) {
        // A null id sends nothing. The package name lets the service tell which app's word group
        // to clear.
        if (null != removeId) {
            Intent intent = new Intent();
            intent.setAction(COMMAND_ACTION);
            intent.putExtra(ITENT_COMMAND, COMMAND_CLEAR_VT_WORDS);
            intent.putExtra(PARAM_SKILL_PACKAGE, mAppContext.getPackageName());
            intent.putExtra(PARAM_REMOVE_ID, removeId);
            Log.d("AudioAi", TAG + "-> sendRemoveWtWordsCast id = " + removeId);
            mAppContext.sendBroadcast(intent);
        }
    }

    /**
     * 上报关联语音指令
     *
     * @param instructConfig 相关的指令配置类
     */
    public void sendAddWtWordsCast(InstructConfig instructConfig) {
        // A null config sends nothing. The payload is the config's jsonString output.
        if (null != instructConfig) {
            Intent intent = new Intent();

            intent.setAction(COMMAND_ACTION);
            intent.putExtra(ITENT_COMMAND, COMMAND_SET_WT_WORDS);
            intent.putExtra(PARAM_SKILL_PACKAGE, mAppContext.getPackageName());
            intent.putExtra(PARAM_WORDS_CONTENT, instructConfig.jsonString());

            Log.d("AudioAi", TAG + "-> sendAddWtWordsCast content = " + instructConfig.jsonString());
            mAppContext.sendBroadcast(intent);
        }
    }

    /**
     * 请求语音服务显示或隐藏它的帮助浮层，服务以 com.qualerix.ai.instruct.help.layer 广播回复 show_state
     *
     * @param show 是否显示
     */
    public void sendControlHelpLayerCast(boolean show) {
        // Sent unconditionally on a separate layer-command action with the INFO category; the show
        // flag travels as show_state.
        Intent intent = new Intent();
        intent.setAction("com.qualerix.glass.audio.layer.command");
        intent.putExtra("LAYER_ITENT_COMMAND", "CONTROL_HELP_LAYER");
        intent.putExtra("PACKAGE_NAME", mAppContext.getPackageName());
        intent.putExtra("show_state", show);
        intent.addCategory(Intent.CATEGORY_INFO);
        mAppContext.sendBroadcast(intent);
    }

    /*** 重新初始化语音识别的服务,在集成离线识别的源码条件下，可以在外部需要做一些初始化（重启服务的时候）
     * 包名为空字符串的时候表示取消制定了配置
     * @param context  上下文
     * @param packageName app包名
     * @param mustRestart 是否一定重启服务
     * @param configAllUseSolution 是否全部采用该方案的唤醒词进行后续唤醒
     * @param notifyRealRestart 为true时只在语音识别服务真正重启后才调用instructionManager.onResume()，为false时收到重启广播即调用
     * @param instructionManager 管理类
     * */
    public static void restartVoiceServer(Context context, String packageName, boolean mustRestart, boolean configAllUseSolution,
                                          boolean notifyRealRestart, final InstructionManager instructionManager) {

        /**
         * 注意！！！！！！ 针对这个包名需要检查下android.intent.category.INFO 这个关键字是否可以接收到
         */

        if (null != context) {
            Intent intent = new Intent();
            // Shares the layer-command action and INFO category with the help-layer request, but
            // uses the restart sub-command.
            intent.setAction("com.qualerix.glass.audio.layer.command");
            intent.putExtra("LAYER_ITENT_COMMAND", "RESTART_AUDIO_SERVER");
            intent.putExtra("PACKAGE_NAME", packageName);
            intent.putExtra("MUST_RESTART", mustRestart);
            intent.putExtra("USE_ALL_CONFIG", configAllUseSolution);
            intent.addCategory(Intent.CATEGORY_INFO);

            //构建广播接受器，只处理初始化后的一次广播，接受后自销毁, 需要让语音识别模块发出一个终止广播
            if (null != instructionManager
                    && null != instructionManager.getInstructConfig()
                    && null != instructionManager.getInstructConfig().getInstructMap()
                    && instructionManager.getInstructConfig().getInstructMap().size() > 0) {

                // A one-shot reply receiver, registered only when the manager has a non-empty
                // instruct map. Otherwise the restart is sent and the manager is never resumed
                // from here.
                BroadcastReceiver restartReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            if (null != intent) {
                                // Unregisters itself first, so the receiver goes away even if the
                                // resume below throws.
                                context.unregisterReceiver(this); // 销毁当前广播接收器
                                if (null != instructionManager)
                                {
                                    boolean realRestart = intent.getBooleanExtra("REAL_RESTART", false);
                                    Log.d("AudioAi", TAG + "-> restartVoiceServer onReceive notifyRealRestart = "+ notifyRealRestart + ", realRestart = " + realRestart);
                                    // Example: notifyRealRestart is true and REAL_RESTART is
                                    // absent, so it defaults to false and onResume is skipped.
                                    // With notifyRealRestart false, any reply triggers onResume.
                                    if (notifyRealRestart) {
                                        if (realRestart) instructionManager.onResume();
                                    } else {
                                        instructionManager.onResume();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.qualerix.glass.audio.restart.cast");
                // Registered before the broadcast is sent so that an early reply is not missed.
                context.registerReceiver(restartReceiver, filter);
            }

            // Sent whether or not a reply receiver was registered.
            context.sendBroadcast(intent);

        }
    }

    /**
     * 复原会初始化语音服务
     * */
    public static void recoveryVoiceServer(Context context) {

        if (null != context) {
            // The same restart command as above, but with an empty package name, no restart flags
            // and no reply receiver.
            Intent intent = new Intent();
            intent.setAction("com.qualerix.glass.audio.layer.command");
            intent.putExtra("LAYER_ITENT_COMMAND", "RESTART_AUDIO_SERVER");
            intent.putExtra("PACKAGE_NAME", "");
            intent.addCategory(Intent.CATEGORY_INFO);
            context.sendBroadcast(intent);
        }

    }

}
