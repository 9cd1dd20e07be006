/*
 * Connects an Activity to offline voice commands. With a non-null config and the ignore switch
 * off, the constructor starts a background handler thread, a sound player, a widget manager and a
 * receiver for the config's action key. Each incoming broadcast carries a command string. The
 * listener can consume it; otherwise the matching entity's toast, sound and callback run. The host
 * must forward lifecycle calls: onStart attaches the tip and help UI once, onResume pushes the
 * command words through VoiceInstruction, onPause withdraws them, and onDestroy releases
 * everything. When the switch is on, almost every public method returns at once.
 */
package com.qualerix.glass.instruct;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.qualerix.glass.instruct.Integrate.IInstruction;
import com.qualerix.glass.instruct.entity.IInstructReceiver;
import com.qualerix.glass.instruct.entity.InstructConfig;
import com.qualerix.glass.instruct.entity.InstructEntity;
import com.qualerix.glass.instruct.util.SoundPoolUtil;
import com.qualerix.glass.instruct.util.ToastUtil;
import com.qualerix.glass.instruct.widget.WidgetManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * SDK的管理类
 */
public class InstructionManager implements IInstruction {

    private static final String TAG = "AudioAi " + InstructionManager.class.getSimpleName();
    public static final String DEFALUT_ACTION_KEY = "com.qualerix.ai.glass.instruc.default.action";
    /**
     * Name of the string extra from which the receiver reads the spoken command.
     */
    public static final String PARAM_OFFLINE_ORDER = "offline_order";

    /**
     * Bound to mInstructThread's looper and created only when the switch is off, so it is null
     * otherwise and after onDestroy; callers check for null before posting.
     */
    private Handler mInstructHandler;// 线程操作handler
    private HandlerThread mInstructThread;
    private SoundPoolUtil mSoundPool;
    /**
     * Held weakly so the manager does not keep the Activity alive; get() can return null once the
     * Activity has been collected.
     */
    private WeakReference<Activity> mAct;
    private WidgetManager mWidgetManager;
    private IInstructionListener mInstructionListener;

    private String mActionKey; // 调用方需要传入的外部接收拿过来的key
    /**
     * Guards onStart so the UI is attached at most once per manager; onDestroy resets it.
     */
    private boolean mUiInit; //ui是否已经初始化过来
    /**
     * Also forced to true when the config is null; when true, the constructor creates no thread,
     * sound pool, widget manager or receiver, so those fields stay null.
     */
    private boolean mSwitchIgnore; //总开关  如果在指令开发过程中，不需要状态，则可以设置会true
    private InstructConfig mInstructConfig; //指令相关的配置和管理方法的map集合

    public InstructionManager(Activity act, boolean switchIgnore, InstructConfig instructConfig, IInstructionListener listener) {
        mAct = new WeakReference<>(act);
        mSwitchIgnore = switchIgnore;
        mInstructConfig = instructConfig;
        mInstructionListener = listener;
        mUiInit = false;
        if (mInstructConfig != null) {
            mActionKey = mInstructConfig.getActionKey();
            // An empty or null action key is rejected outright because it is the only IntentFilter
            // action the receiver listens on.
            if (TextUtils.isEmpty(mActionKey)) {
                throw new RuntimeException("the InstructConfig ActionKey is empty or null, mast not empty or null");
            }
        }else {
            mSwitchIgnore = true; // 如果传过来的InstructConfig为null类，则不可能走后续流程
        }
        // Everything after this point is skipped when the switch is on. Example: a null config
        // sets the switch, the constructor returns here, and the later lifecycle calls become
        // no-ops.
        if (mSwitchIgnore) return;
        mInstructThread = new HandlerThread("Instruction_SDK");
        mInstructThread.start();
        mInstructHandler = new Handler(mInstructThread.getLooper());
        mSoundPool = new SoundPoolUtil(act);

        configGlobal(); // 添加配置全局指令

        mWidgetManager = new WidgetManager(act);

        // A registration failure is only logged, which leaves the manager with no receiver;
        // onDestroy's matching unregister is likewise wrapped in a try.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(mActionKey);
            if (mAct != null && mAct.get() != null) {
                mAct.get().registerReceiver(mInstructionReceiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 配置这里定义的指令集，如果有其他需要自定义的指令使用，可以从这个方法内部定义升高出去更好扩展
     */
    private void configGlobal() {
        // Adds nothing when the config or its map is missing, or when the config opts out of
        // global commands.
        if (null == mInstructConfig || null == mInstructConfig.getInstructMap()) return;

        if (mInstructConfig.isIgnoreGlobal()) {
            Log.d(TAG, "InstructConfig IgnoreGlobal = true, not config global words");
            return;
        }

        boolean hasAppGlobal = false;
        // App-wide global commands live in the VoiceInstruction singleton, so every manager in the
        // process copies the same list.
        List<InstructEntity> appGlobalInstruct = VoiceInstruction.getInstance().getGlobalInstruct();
        if (null != appGlobalInstruct && appGlobalInstruct.size() > 0) hasAppGlobal = true;

        // The two help commands are added only when there is something to show help for. Example:
        // an empty map and no app globals means neither help command is registered. Their
        // callbacks go through show/hideHelpLayer, which still honour the ignore switch.
        if (mInstructConfig.getInstructMap().size() > 0 || hasAppGlobal) {
            mInstructConfig.addInstructEntity(new InstructEntity()
                    .setGlobal(true)
                    .setName("显示帮助") // ToastUtil.showToast的内容
                    .setPinYin("xian shi bang zhu") // 对应的拼音 obj的时候就规划好
                    .setCallback(new IInstructReceiver() {
                        @Override
                        public void onInstructReceive(Activity act, String key, InstructEntity entity) {
                            try {
                                showHelpLayer(); // 显示帮助浮层
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })).addInstructEntity(new InstructEntity()
                    .setGlobal(true)
                    .setName("关闭帮助").setPinYin("guan bi bang zhu").setCallback(new IInstructReceiver() {
                        @Override
                        public void onInstructReceive(Activity act, String key, InstructEntity entity) {
                            try {
                                hideHelpLayer(); // 关闭帮助浮层
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }));
        }

        if (hasAppGlobal) {
            // Each app-global entry is copied into a fresh entity marked global instead of being
            // added as is, so this config holds its own instance while sharing the original
            // callback.
            for (InstructEntity entity:appGlobalInstruct) {
                mInstructConfig.addInstructEntity(new InstructEntity()
                        .setGlobal(true) // 全局指令
                        .setName(entity.getName()) // ToastUtil.showToast的内容
                        .setPinYin(entity.getPinYin()) // 对应的拼音 obj的时候就规划好
                        .setMargins(entity.getMargins())
                        .setType(entity.getType())
                        .setShowTips(entity.isShowTips())
                        .setIgnoreHelp(entity.isIgnoreHelp())
                        .setOther(entity.getOther())
                        .setCallback(entity.getCallback())); // 设置这个key-value对应的回调内容
            }
        }

    }

    private void showToast(String content) {
        ToastUtil.showToast(mAct.get(), content);
    }

    /**
     * Sound plays on the instruction thread, not the caller's thread; nothing is posted when the
     * handler is null.
     */
    private void playSound() {
        if (null != mInstructHandler)
            mInstructHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Locks the manager, like onDestroy does. A runnable queued before onDestroy
                    // then sees a null pool and skips playback.
                    synchronized (InstructionManager.this) {
                        if (null != mSoundPool) {
                            mSoundPool.startPlay();
                            mSoundPool.clearPlayState();
                        }
                    }
                }
            });
    }

    private BroadcastReceiver mInstructionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // The action is checked again even though the filter already restricts it. Any
                // exception from the listener or a callback is caught here and logged.
                if (null != intent && mActionKey.equals(intent.getAction())) {
                    String cmd = intent.getStringExtra(PARAM_OFFLINE_ORDER);
                    Log.d(TAG, "InstructionManager onReceive cmd = " + cmd);
                    boolean doRecive = false;
                    // A listener that returns true consumes the command, and the entity's toast,
                    // sound and callback are all skipped. Example: if the listener returns false
                    // for "显示帮助", the toast shows the name, the sound plays and the help layer
                    // opens.
                    if (null != cmd && null != mInstructionListener) {
                        doRecive = mInstructionListener.onReceiveCommand(cmd);
                    }
                    InstructEntity entity = getInstructByName(cmd);
                    if (null != entity && null != entity.getCallback() && !doRecive) {
                        // Toast and sound are each suppressed by their own entity flag; the
                        // callback always runs when it is reached.
                        if (!entity.isIgnoreToast()) showToast(entity.getName());
                        if (!entity.isIgnoreSoundEffect()) playSound();
                        entity.getCallback().onInstructReceive(mAct.get(), cmd, entity);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Joins the tips of non-global entities flagged showTips with "/", using the help content when
     * it is non-empty and the name otherwise. Example: "拍照" with no help content and "录像" with
     * help "说录像开始" give "拍照/说录像开始". The result is "" when nothing qualifies or there is no map.
     */
    private String getTipsString() {

        if (null != mInstructConfig && null != mInstructConfig.getInstructMap()) {
            // The map values are copied into a list first. The loop below then reads that list
            // while holding the config's monitor.
            List<InstructEntity> instructEntities = new ArrayList<>(mInstructConfig.getInstructMap().values());
            if (instructEntities.size() > 0) {
                StringBuilder build = new StringBuilder();
                ArrayList<String> tipsList = new ArrayList<>();

                synchronized (mInstructConfig) {
                    int len = instructEntities.size();
                    for (int i=0; i<len; i++) {
                        if (!instructEntities.get(i).isGlobal() && instructEntities.get(i).isShowTips()) {
                            if(TextUtils.isEmpty(instructEntities.get(i).getHelpContent())) {
                                tipsList.add(instructEntities.get(i).getName());
                            } else {
                                tipsList.add(instructEntities.get(i).getHelpContent());
                            }

                        }
                    }
                }

                int s = tipsList.size();
                for (int i=0; i<s; i++) {
                    build.append(tipsList.get(i));
                    if (i < s - 1) {
                        build.append("/");
                    }
                }
                return build.toString();
            }
        }
        return "";
    }

    /**
     * These IInstruction methods return fixed defaults here. The manager's real behaviour is in
     * the public methods below.
     */
    @Override
    public InstructConfig configInstruct() {
        return null;
    }

    @Override
    public boolean doReceiveCommand(String command) {
        return false;
    }

    @Override
    public void onInstrucUiReady() {
    }

    @Override
    public void onInstrucHelpReady() {
    }

    @Override
    public boolean closeInstruction() {
        return false;
    }

    /**
     * 依赖于 onStart 做UI的add，因为显示确实在Activity的内部容器上做展开和收起
     */
    public void createAttachUI() {
        if (mSwitchIgnore) return;

        // The tips text is computed and pushed to the widget manager before the tips UI is added.
        // The config is handed over after that, and an Activity that implements IInstruction is
        // then told the UI is ready.
        String tips = getTipsString();
        setTipsContent(tips);

        if (mWidgetManager != null) {
            mWidgetManager.addTipsUI();
            mWidgetManager.setInstructConfig(mInstructConfig);
            //结束添加的时候回调告诉开发者
            if (null != mAct && mAct.get() instanceof IInstruction) {
                ((IInstruction) mAct.get()).onInstrucUiReady();
            }
        }
    }

    /**
     * 设置提示文案
     */
    public void setTipsContent(String content) {
        if (mSwitchIgnore) return;

        if (mWidgetManager != null) {
            mWidgetManager.setTipsContent(content);
        }
    }

    /**
     * 刷新当前帮助层视图内容
     */
    public void refreshHelpLayer() {
        if (mSwitchIgnore) return;

        if (mWidgetManager != null) {
            // Handing the current config to the widget manager again is how the help content gets
            // refreshed.
            mWidgetManager.setInstructConfig(mInstructConfig);
        }
    }

    /**
     * 显示帮助视图
     */
    public void showHelpLayer() {
        if (mSwitchIgnore) return;
        if (mWidgetManager != null) {
            mWidgetManager.showHelpLayer();
        }
    }

    /**
     * 隐藏帮助视图
     */
    public void hideHelpLayer() {
        if (mSwitchIgnore) return;
        if (mWidgetManager != null) {
            mWidgetManager.hideHelpLayer();
        }
    }

    /**
     * 显示提示视图
     */
    public void showTipsLayer() {
        if (mSwitchIgnore) return;
        if (mWidgetManager != null) {
            mWidgetManager.showTipsLayer();
        }
    }

    /**
     * 隐藏提示视图
     */
    public void hideTipsLayer() {
        if (mSwitchIgnore) return;
        if (mWidgetManager != null) {
            mWidgetManager.hideTipsLayer();
        }
    }

    /**
     * 在Activity中手动管理状态，外部菜单开始的时候需要调用true  结束的时候调用false
     * 禁用提示展开按钮和帮助视图显示
     */
    public void setMenuShowing(boolean showing) {
        if (mSwitchIgnore) return;

        if (mWidgetManager != null) {
            mWidgetManager.setMenuShowing(showing);
        }
    }

    /**
     * 判断帮助层是否显示
     */
    @Override
    public boolean isHelpLayerShowing() {
        // Reports false whenever there is no widget manager, including when the switch is on.
        if (mSwitchIgnore) return false;
        if (mWidgetManager != null) {
            return mWidgetManager.isHelpLayerShowing();
        } else {
            return false;
        }
    }

    /**
     * 针对帮助视图是否拦截回退键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only BACK is handled, and only while the help layer is showing. The layer is then hidden
        // and true tells the caller the key was consumed. All other keys return false.
        boolean result = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isHelpLayerShowing()) {
                    hideHelpLayer();
                    Log.d("AudioAi", "onKeyUp check back hideHelpLayer");
                    result = true; // 表示消费掉返回键
                }
                break;
        }

        return result;
    }

    /**
     * 关联对象重新唤醒的时候需要调用此方法
     * 用于教语音识别库发起广播，自己刷新关联它的语音识别表
     */
    public void sendWtWords() {
        if (mSwitchIgnore) return;
        // Sends the whole current config as JSON, so entries added since the last send are
        // included.
        VoiceInstruction.getInstance().sendAddWtWordsCast(mInstructConfig);
    }

    /**
     * 关联对象关闭或者化不可见的时候调用，相当于把自己的model模块内的key 相关语音清空
     */
    @Override
    public void clearWtWords() {
        if (mSwitchIgnore) return;
        // The removal is identified by the action key, the same key the receiver filters on.
        VoiceInstruction.getInstance().sendRemoveWtWordsCast(mActionKey);
    }

    /**
     * 回调语音指令到调用者方
     */
    public interface IInstructionListener {
        /**
         * Returning true consumes the command, so the matching entity's callback does not run.
         */
        boolean onReceiveCommand(String command);
    }

    /****************获取对应的配置类************************/
    public InstructConfig getInstructConfig() {
        return mInstructConfig;
    }

    /**** 单个自定义方式内部相关 *******/
    public void setInstructConfig(InstructConfig instructConfig) {
        // Replaces the config and pushes it to the widget manager, without checking the ignore
        // switch. The receiver keeps filtering on the action key taken in the constructor.
        mInstructConfig = instructConfig;
        if (mWidgetManager != null) {
            mWidgetManager.setInstructConfig(instructConfig);
        }
    }

    /**
     * This and the following config helpers delegate directly and do nothing, or return null or
     * false, when there is no config.
     */
    public void addInstructList(List<InstructEntity> instructList) {
        if (null != mInstructConfig) mInstructConfig.addInstructList(instructList);
    }

    public void addInstructEntity(InstructEntity entity) {
        if (null != mInstructConfig) mInstructConfig.addInstructEntity(entity);
    }

    public void clearUserInstruct() {
        if (null != mInstructConfig) mInstructConfig.clearUserInstruct();
    }

    public void clearAllInstruct() {
        if (null != mInstructConfig) mInstructConfig.clearAllInstruct();
    }

    public void clearGlobalInstruct() {
        if (null != mInstructConfig) mInstructConfig.clearGlobalInstruct();
    }

    public InstructEntity getInstructByName(String name) {
        if (null != mInstructConfig) return mInstructConfig.getInstructByName(name);
        return null;
    }

    public boolean removeInstruct(String name) {
        if (null != mInstructConfig) return mInstructConfig.removeInstruct(name);
        return false;
    }

    /************* 接管Activity的生命周期方法 **************/
    public void onStart() {
        if (mSwitchIgnore) return;
        if (!mUiInit) {
            // The flag is set before createAttachUI, so a later onStart will not try the attach
            // again even if that call throws.
            mUiInit = true;
            createAttachUI(); // 内部会判断如果是ui开关就不会执行 ！！！如果没有关联UI，则执行到这里之后一定要有逻辑去执行这里的add方法
        }
    }

    public void onResume() {
        if (mSwitchIgnore) return;
        // Re-sent on every resume because onPause clears the words in the recognition service.
        sendWtWords();
    }

    public void onPause() {
        if (mSwitchIgnore) return;
        clearWtWords();
    }

    public void onStop() {
        if (mSwitchIgnore) return;
    }

    public void onDestroy() {
        // Held so that a sound playing on the instruction thread is not released midway.
        synchronized (this) {
            if (null != mSoundPool) {
                mSoundPool.onDestroy();
                mSoundPool = null;
            }
        }
        // Pending sound runnables are dropped before the thread quits.
        if (null != mInstructHandler) {
            mInstructHandler.removeCallbacksAndMessages(null);
            mInstructHandler = null;
        }
        if (null != mInstructThread) {
            mInstructThread.quit();
            mInstructThread = null;
        }
        if (null != mWidgetManager) {
            mWidgetManager.onDestroy();
            mWidgetManager = null;
        }

        try {
            // Unregisters only when the switch was off, because only then was the receiver
            // registered.
            if (!mSwitchIgnore && null != mAct && null != mAct.get()) {
                mAct.get().unregisterReceiver(mInstructionReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != mInstructConfig) {
            mInstructConfig.onDestroy();
            mInstructConfig = null;
        }
        // Clears the remaining references so the manager no longer holds the Activity, config or
        // key.
        mActionKey = null;
        mUiInit = false;
        mSwitchIgnore = false;
        mAct = null;
    }

}
