/*
 * Ties voice-instruction handling to one screen's lifecycle. The constructor builds an instruction
 * config seeded with the app-wide global entries. It registers two broadcast receivers, one for
 * this screen's command action and one for the help-layer action, and starts a background thread
 * for sound effects. Only then does it observe the lifecycle: ON_START builds the tips UI once,
 * ON_RESUME announces the config's words through VoiceInstruction, ON_PAUSE withdraws them and
 * ON_DESTROY tears everything down. A received command reaches its entity's callback only while
 * the lifecycle is at least the allowable state (RESUMED by default) and the listener does not
 * intercept it.
 */
package com.qualerix.glass.instruct;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.qualerix.glass.instruct.entity.EntityKey;
import com.qualerix.glass.instruct.entity.InstructConfig;
import com.qualerix.glass.instruct.entity.InstructEntity;
import com.qualerix.glass.instruct.util.SoundPoolUtil;
import com.qualerix.glass.instruct.util.ToastUtil;
import com.qualerix.glass.instruct.widget.WidgetManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 语音指令全局配置管理类
 *
 */
public class InstructLifeManager {

    /**
     * Log tag shared by every log line in this class.
     */
    private static final String TAG = "AudioAi " + InstructLifeManager.class.getSimpleName();
    /**
     * 默认当前界面关联action key
     */
    private String mActionKey;
    /**
     * Context弱引用
     */
    private WeakReference<Context> mAct;

    /**
     * 指令生命周期回调
     */
    private IInstructLifeListener mInstructLifeListener;
    /**
     * Extra name under which an instruction broadcast carries the command string read in
     * mInstructionReceiver.
     */
    public static final String PARAM_OFFLINE_ORDER = "offline_order";
    private SoundPoolUtil mSoundPool;
    /**
     * Background thread whose looper backs mInstructHandler; playSound is its only user, so sound
     * effects never play on the caller's thread.
     */
    private HandlerThread mInstructThread;
    private Handler mInstructHandler;


    private Lifecycle mLifeCycle;
    private InstructConfig mInstructConfig;
    /**
     * Lowest lifecycle state in which command broadcasts are dispatched; set to RESUMED in the
     * constructor and changed only by setAllowableState or makeAllowStateStarted.
     */
    private Lifecycle.State mAllowableState;
    /**
     * Makes createAttachUI run once per manager, so a second ON_START after returning from the
     * background does not add the tips UI again; onDestroy resets it.
     */
    private boolean mUiInit;
    /**
     * Stays null when the context is not an Activity, and then every widget-related method here
     * does nothing.
     */
    private WidgetManager mWidgetManager;

    /**
     * Throws on a null context or lifecycle; the steps below run in order because later ones read
     * fields set by earlier ones.
     */
    public InstructLifeManager(Context act, Lifecycle lifecycle, IInstructLifeListener lifeListener) {
        if (act == null) {
            throw new RuntimeException("InstructLifeManager program act is null, error");
        }
        if (lifecycle == null) {
            throw new RuntimeException("InstructLifeManager program lifecycle is null, error");
        }

        mAct = new WeakReference<>(act);
        // The key is the context's class name plus a suffix, e.g. class a.b.MainActivity gives
        // "a.b.MainActivity.Instruction"; it is both the receiver's filter action and the key
        // stored in the config.
        mActionKey = mAct.get().getClass().getName() + ".Instruction";
        mLifeCycle = lifecycle;
        mInstructLifeListener = lifeListener;
        mAllowableState = Lifecycle.State.RESUMED;
        mUiInit = false;
        mInstructConfig = new InstructConfig();
        mInstructConfig.setActionKey(mActionKey);

        // The thread must be started before getLooper is called, since a thread that has not
        // started has no looper to hand the Handler.
        mInstructThread = new HandlerThread("Instruction_SDK");
        mInstructThread.start();
        mInstructHandler = new Handler(mInstructThread.getLooper());

        // Built from the application context held by the VoiceInstruction singleton, not from the
        // context passed in.
        mSoundPool = new SoundPoolUtil(VoiceInstruction.getInstance().mAppContext);

        if (act instanceof Activity) {
            mWidgetManager = new WidgetManager((Activity) act);
        }

        // Registration errors are only printed, so construction still completes, but this screen
        // then never receives commands.
        try {
            IntentFilter instructFilter = new IntentFilter();
            instructFilter.addAction(mActionKey);
            if (mAct != null && mAct.get() != null) {
                mAct.get().registerReceiver(mInstructionReceiver, instructFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            IntentFilter helpFilter = new IntentFilter();
            helpFilter.addAction("com.qualerix.ai.instruct.help.layer");
            helpFilter.addCategory(Intent.CATEGORY_INFO);
            if (mAct != null && mAct.get() != null) {
                mAct.get().registerReceiver(mHelpLayerReceiver, helpFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Globals are copied in before the observer is added, so the first ON_START and ON_RESUME
        // already see them in the tips text and the sent words.
        configGlobal();
        // Added last: on a lifecycle already started or resumed, the observer gets those events at
        // once and needs the fields above.
        mLifeCycle.addObserver(mLifeObserver);
    }

    /**
     * 生命周期同步管理
     */
    private LifecycleObserver mLifeObserver = new LifecycleObserver() {

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void start() {
            // Only the first ON_START builds the attached UI, because later calls find the flag
            // already set.
            if (!mUiInit) {
                mUiInit = true;
                createAttachUI();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        void resume() {
            // ON_RESUME and ON_PAUSE pair up, so this screen's words are registered with the voice
            // service only while it is resumed.
            sendWtWords();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        void pause() {
            clearWtWords();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void stop() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        void destroy() {
            // Destruction is driven by the lifecycle, so callers need not call onDestroy
            // themselves.
            onDestroy();
        }
    };

    /**
     * Rebuilds the global entries from VoiceInstruction's app-wide list; it returns early when the
     * config ignores globals, leaving any global entries already there untouched.
     */
    private void configGlobal() {
        if (null != mInstructConfig) {
            if (mInstructConfig.isIgnoreGlobal()) {
                Log.d(TAG, "InstructConfig IgnoreGlobal = true, not config global words");
                return;
            }
            boolean hasAppGlobal = false;
            // Cleared before copying, so each call, from the constructor or from
            // setInstructConfig, rebuilds the global set from the current app-wide list.
            mInstructConfig.clearGlobalInstruct();
            List<InstructEntity> appGlobalInstruct = VoiceInstruction.getInstance().getGlobalInstruct();
            if (appGlobalInstruct != null && appGlobalInstruct.size() > 0) {
                hasAppGlobal = true;
            }
            if (hasAppGlobal) {
                // 全局指令配置
                for (InstructEntity entity : appGlobalInstruct) {
                    if (null != entity) {
                        // Each app-wide entity is copied into a fresh global-flagged entity with a
                        // cloned key map; the callback object itself is shared, not copied.
                        mInstructConfig.addInstructEntity(new InstructEntity().setGlobal(true)
                                .setKeyMap(entity.getCloneKeyMap()).setType(entity.getType())
                                .setShowTips(entity.isShowTips()).setIgnoreHelp(entity.isIgnoreHelp())
                                .setIgnoreToast(entity.isIgnoreToast()).setCallback(entity.getCallback()));
                    }
                }
            }
        }
    }

    private BroadcastReceiver mInstructionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The action is checked against the key because the receiver is an anonymous field
                // that anything could deliver to directly.
                if (intent != null && mActionKey.equals(intent.getAction())) {
                    String command = intent.getStringExtra(PARAM_OFFLINE_ORDER);
                    Log.d(TAG, "mInstructionReceiver onReceive cmd = " + command);
                    // With the default RESUMED, a command arriving while paused (state STARTED) is
                    // logged and dropped; after makeAllowStateStarted the same command is handled.
                    if (mLifeCycle != null && mLifeCycle.getCurrentState().isAtLeast(mAllowableState)) {
                        boolean intercept = false;
                        // The listener sees every non-null command before lookup, and returning
                        // true suppresses the toast, the sound and the entity callback.
                        if (command != null && mInstructLifeListener != null) {
                            intercept = mInstructLifeListener.onInterceptCommand(command);
                        }
                        EntityKey.Language language = EntityKey.getNowLanguage();
                        // Lookup uses the current language, so a command matches only the entity's
                        // key name in that language; a null command is passed through to the
                        // lookup as is.
                        InstructEntity entity = getInstructByName(language, command);
                        //回调业务层处理指令内容
                        if (entity != null && entity.getCallback() != null && intercept == false) {
                            if (!entity.isIgnoreToast()) {
                                showToast(entity.getEntityKey(language).name);
                            }
                            if (!entity.isIgnoreSoundEffect()) {
                                playSound();
                            }
                            // The callback receives the Activity only while the weakly held
                            // context is still an Activity; otherwise it gets null.
                            if (mAct.get() instanceof Activity) {
                                entity.getCallback().onInstructReceive((Activity) mAct.get(), command, entity);
                            } else {
                                entity.getCallback().onInstructReceive(null, command, entity);
                            }
                        }
                    } else {
                        Log.d(TAG, "mInstructionReceiver onReceive life cycle not allow, cmd = " + command);
                    }

                }
            } catch (Exception e) {
                // Any exception while dispatching is printed and swallowed, so one failing
                // callback does not crash the receiver.
                e.printStackTrace();
            }
        }
    };

    /**
     * Reports help-layer visibility to the listener; unlike commands it uses a fixed STARTED
     * threshold rather than mAllowableState.
     */
    private BroadcastReceiver mHelpLayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    if (mLifeCycle != null && mLifeCycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        // A missing extra counts as hidden.
                        boolean isShow = intent.getBooleanExtra("show_state", false);
                        Log.d(TAG, "mHelpLayerReceiver onReceive isShow = " + isShow);
                        if (mInstructLifeListener != null) {
                            mInstructLifeListener.onHelpLayerShow(isShow);
                        }
                    } else {
                        Log.d(TAG, "mHelpLayerReceiver onReceive life cycle not allow");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 根据instruct列表获取提示指令String
     *
     * @return
     */
    private String getTipsString() {
        // Joins the tips of non-global entities marked show-tips with "/", using the help content
        // when set and the key name otherwise, in the current language; it returns an empty string
        // when there is no config or no entity.
        if (mInstructConfig != null && mInstructConfig.getInstructList() != null) {
            List<InstructEntity> instructEntities = mInstructConfig.getInstructList();
            if (instructEntities.size() > 0) {
                StringBuilder build = new StringBuilder();
                ArrayList<String> tipsList = new ArrayList<>();
                // The loop holds the config's monitor while it reads the list; the size is read
                // once, inside the lock.
                synchronized (mInstructConfig) {
                    int len = instructEntities.size();
                    for (int i = 0; i < len; i++) {
                        if (!instructEntities.get(i).isGlobal() && instructEntities.get(i).isShowTips()) {
                            EntityKey.Language language = EntityKey.getNowLanguage();
                            EntityKey key = instructEntities.get(i).getEntityKey(language);
                            if (key != null) {
                                if (TextUtils.isEmpty(key.helpContent)) {
                                    tipsList.add(key.name);
                                } else {
                                    tipsList.add(key.helpContent);
                                }
                            }
                        }
                    }
                }
                // The separator goes only between items: tips "next", "say back", "home" give
                // "next/say back/home", and a single tip has no slash.
                int s = tipsList.size();
                for (int i = 0; i < s; i++) {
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
     * 创建辅助UI层
     */
    private void createAttachUI() {
        // The tips text is set before the tips UI is added; onTipsUiReady fires only when a
        // WidgetManager exists, that is, when the context is an Activity.
        String tips = getTipsString();
        setTipsContent(tips);
        if (mWidgetManager != null) {
            mWidgetManager.addTipsUI();
            mWidgetManager.setInstructConfig(mInstructConfig);
            if (mInstructLifeListener != null) {
                mInstructLifeListener.onTipsUiReady();
            }
        }
    }

    /**
     * 显示通用Toast
     *
     * @param content 需要显示的内容
     */
    public void showToast(String content) {
        // Uses the application context, so the toast does not depend on the screen's context being
        // alive.
        ToastUtil.showToast(VoiceInstruction.getInstance().mAppContext, content);
    }

    /**
     * 在指令线程中播放提示音
     *
     */
    public void playSound() {
        // After onDestroy the handler is null, so no further sounds are queued.
        if (mInstructHandler != null) {
            mInstructHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Locks on the manager, the same monitor onDestroy takes before releasing the
                    // pool, so the pool cannot be released in the middle of a playback.
                    synchronized (InstructLifeManager.this) {
                        if (mSoundPool != null) {
                            mSoundPool.startPlay();
                            mSoundPool.clearPlayState();
                        }
                    }
                }
            });
        }
    }

    /**
     * 设置提示文案
     *
     * @param content 提示语
     */
    public void setTipsContent(String content) {
        if (mWidgetManager != null) {
            mWidgetManager.setTipsContent(content);
        }
    }

    /**
     * 显示指令提示辅助UI层
     */
    public void showTipsLayer() {
        if (mWidgetManager != null) {
            mWidgetManager.showTipsLayer();
        }
    }

    /**
     * 隐藏指令提示辅助UI层
     */
    public void hideTipsLayer() {
        if (mWidgetManager != null) {
            mWidgetManager.hideTipsLayer();
        }
    }

    /**
     * 设置菜单按键可见性，逻辑在WidgetManager中处理
     *
     * @param show
     */
    public void setMenuShowing(boolean show) {
        if (mWidgetManager != null) {
            mWidgetManager.setMenuShowing(show);
        }
    }

    /**
     * 设置左侧返回按键可见性，逻辑在WidgetManager中处理
     *
     * @param show
     */
    public void setLeftBackShowing(boolean show) {
        if (mWidgetManager != null) {
            mWidgetManager.setLeftBackShowing(show);
        }
    }

    /**
     * 得到可以响应指令的生命周期
     * default is RESUMED
     *
     * @return
     */
    public Lifecycle.State getAllowableState() {
        return mAllowableState;
    }

    /**
     * 设置可以响应指令的生命周期
     * default is RESUMED
     *
     * @param state
     */
    public void setAllowableState(Lifecycle.State state) {
        // A null state is ignored, and the previous threshold stays.
        if (state != null) {
            mAllowableState = state;
        }
    }

    /**
     * 设置指令可以响应周期为 onStarted
     */
    public void makeAllowStateStarted() {
        mAllowableState = Lifecycle.State.STARTED;
    }

    /**
     * 兼容保留方法，固定返回false
     *
     * @return
     */
    public boolean isHelpLayerShowing() {
        // Always false: it only keeps callers that still use the method working.
        return false;
    }

    /**
     * 兼容保留方法，不处理按键，固定返回false
     *
     * @param keyCode
     * @param event
     * @return
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Never consumes a key, so the host's own key handling always runs.
        return false;
    }


    /**
     * 发送长播通知操作
     */
    public void sendWtWords() {
        // Sends the whole config, including its action key, to VoiceInstruction; with no config
        // nothing is sent.
        if (mInstructConfig != null) {
            if (VoiceInstruction.getInstance() != null) {
                VoiceInstruction.getInstance().sendAddWtWordsCast(mInstructConfig);
            } else {
                Log.e(TAG, "instructSdk VoiceInstruction not init, you must init it");
            }
        }
    }

    /**
     * 发送解除长播通知操作
     */
    public void clearWtWords() {
        if (VoiceInstruction.getInstance() != null) {
            // Words are withdrawn by action key alone, so this works even when the config has been
            // replaced or set to null.
            VoiceInstruction.getInstance().sendRemoveWtWordsCast(mActionKey);
        } else {
            Log.e(TAG, "instructSdk VoiceInstruction not init, you must init it");
        }
    }

    public InstructConfig getInstructConfig() {
        return mInstructConfig;
    }

    /**
     * Accepts null: configGlobal then does nothing, and the delegate methods below return null or
     * false.
     */
    public void setInstructConfig(InstructConfig instructConfig) {
        mInstructConfig = instructConfig;
        // A config without its own action key takes this screen's key, so its words still route to
        // mInstructionReceiver.
        if (mInstructConfig != null && TextUtils.isEmpty(mInstructConfig.getActionKey())) {
            mInstructConfig.setActionKey(mActionKey);
        }
        configGlobal();
        if (mWidgetManager != null) {
            mWidgetManager.setInstructConfig(instructConfig);
        }
        // Resends only while resumed, so the voice service gets the new list at once; otherwise
        // the next ON_RESUME sends it.
        if (isResumed()) {
            sendWtWords();
        }
    }

    public boolean isResumed() {
        // True only for exactly RESUMED, regardless of mAllowableState.
        if (mLifeCycle != null && mLifeCycle.getCurrentState() == Lifecycle.State.RESUMED) {
            return true;
        }
        return false;
    }

    /**
     * Returns whatever the config returns, or null when there is no config.
     */
    public InstructConfig addInstructList(List<InstructEntity> instructList) {
        if (mInstructConfig != null) {
            return mInstructConfig.addInstructList(instructList);
        }
        return null;
    }


    public InstructConfig addInstructEntity(InstructEntity entity) {
        if (mInstructConfig != null) {
            return mInstructConfig.addInstructEntity(entity);
        }
        return null;
    }

    public void clearUserInstruct() {
        if (mInstructConfig != null) {
            mInstructConfig.clearUserInstruct();
        }
    }

    public void clearAllInstruct() {
        if (mInstructConfig != null) {
            mInstructConfig.clearAllInstruct();
        }
    }

    public void clearGlobalInstruct() {
        if (mInstructConfig != null) {
            mInstructConfig.clearGlobalInstruct();
        }
    }

    /**
     * Looks the entity up by its Chinese name and returns its name in the current language; empty
     * input gives null, and any failure along the chain (no config, no match, no key) is caught
     * and also gives null.
     */
    public String getInstructNowName(String name) {
        try {
            if (TextUtils.isEmpty(name)) {
                return null;
            }
            return getInstructConfig().getInstructByName(EntityKey.Language.zh, name).getEntityKey(EntityKey.getNowLanguage()).name;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public InstructEntity getInstructByName(EntityKey.Language language, String name) {
        if (mInstructConfig != null) {
            return mInstructConfig.getInstructByName(language, name);
        }
        return null;
    }

    public boolean removeInstruct(EntityKey.Language language, String name) {
        if (mInstructConfig != null) {
            return mInstructConfig.removeInstruct(language, name);
        }
        return false;
    }

    public void showHelpLayer() {
        if (VoiceInstruction.getInstance() != null) {
            // Only asks VoiceInstruction to broadcast the show request; the layer's visibility is
            // not tracked here.
            VoiceInstruction.getInstance().sendControlHelpLayerCast(true);
        } else {
            Log.e(TAG, "instructSdk VoiceInstruction not init, you must init it");
        }
    }

    public void hideHelpLayer() {
        if (VoiceInstruction.getInstance() != null) {
            VoiceInstruction.getInstance().sendControlHelpLayerCast(false);
        } else {
            Log.e(TAG, "instructSdk VoiceInstruction not init, you must init it");
        }
    }

    /**
     * Teardown order: sound pool under the lock, the queued work and the thread, the widgets, the
     * lifecycle observer, both receivers, then the config; afterwards the manager cannot be
     * reused, since its key and config are null.
     */
    public void onDestroy() {

        // Held so that a sound playing on the instruction thread is not released midway.
        synchronized (this) {
            if (mSoundPool != null) {
                mSoundPool.onDestroy();
                mSoundPool = null;
            }
        }

        if (mInstructHandler != null) {
            // Queued sound posts are dropped before the thread quits, so none runs against the
            // pool already released above.
            mInstructHandler.removeCallbacksAndMessages(null);
            mInstructHandler = null;
        }

        if (mInstructThread != null) {
            mInstructThread.quit();
            mInstructThread = null;
        }

        if (mWidgetManager != null) {
            mWidgetManager.onDestroy();
            mWidgetManager = null;
        }

        if (mLifeCycle != null && mLifeObserver != null) {
            // Removing the observer stops any further lifecycle callbacks from reaching the
            // torn-down fields.
            mLifeCycle.removeObserver(mLifeObserver);
        }

        try {
            if (mAct != null && mAct.get() != null) {
                // Unregistering a receiver that never registered throws, which is caught and
                // printed here.
                mAct.get().unregisterReceiver(mInstructionReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mAct != null && mAct.get() != null) {
                mAct.get().unregisterReceiver(mHelpLayerReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (mInstructConfig != null) {
            mInstructConfig.onDestroy();
            mInstructConfig = null;
        }

        mActionKey = null;
        mUiInit = false;
        mAct = null;
    }

    /**
     * Callbacks the host supplies: tips-UI readiness, command interception before dispatch, and
     * help-layer visibility.
     */
    public interface IInstructLifeListener {

        /**
         * 配置辅助层UI操作
         */
        void onTipsUiReady();


        /**
         * 是否拦截指令
         *
         * @param cmd
         * @return
         */
        boolean onInterceptCommand(String cmd);

        /**
         * help layer show or not
         *
         * @param isShow
         */
        void onHelpLayerShow(boolean isShow);

    }
}
