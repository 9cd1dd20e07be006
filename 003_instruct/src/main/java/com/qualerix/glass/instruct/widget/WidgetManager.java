/*
 * Coordinates two voice widgets for one activity: a tips overlay added into the activity's
 * content, and a help dialog shown on demand. The activity is held weakly, and most methods return
 * quietly when it has been collected or after onDestroy has nulled the widgets. showTipsLayer and
 * hideTipsLayer find the overlay by its id, so they act only after addTipsUI has attached it.
 * After attaching, the activity is notified if it implements IInstruction, and showHelpLayer
 * schedules an automatic dismiss on the help view.
 */
package com.qualerix.glass.instruct.widget;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.qualerix.glass.instruc.R;
import com.qualerix.glass.instruct.Integrate.IInstruction;
import com.qualerix.glass.instruct.entity.InstructConfig;
import com.qualerix.glass.instruct.util.AutoScreenUtil;

import java.lang.ref.WeakReference;

public class WidgetManager {
    private static final String TAG =
            "AudioAi " + WidgetManager.class.getSimpleName();
    /**
     * Weak, so the manager does not keep a finished activity alive; every use calls get() again
     * and may see null.
     */
    private WeakReference <Activity> mAct;
    public IVoiceTips mVoiceTips;                //语音指令的云端语义提示
    public VoiceHelpLayer mHelpLayer;                //语音帮助提示界面
    /**
     * Entity to control the view.
     */
    private InstructConfig mInstructConfig;

    public WidgetManager(Activity act) {
        mAct = new WeakReference <>(act);
        //屏幕适配
        AutoScreenUtil.adaptWidth(act.getResources(), 1280);

        //实例化两个UI的操作对象
        mVoiceTips = new VoiceTipsImpl();
        mHelpLayer = new VoiceHelpLayer(act);
    }

    public void setTipsContent(String content) {
        if (mVoiceTips != null) {
            mVoiceTips.setTipsContent(content);
        }
    }

    public void setInstructConfig(InstructConfig instructConfig) {
        mInstructConfig = instructConfig;
        if (mHelpLayer != null) {
            mHelpLayer.setHelpContent(mInstructConfig);
        }
    }

    public void addTipsUI() {
        if (mAct != null && mAct.get() != null && mVoiceTips != null) {
            View tipsView = null;
            try {
                // The overlay is given this id when it is attached, so finding it here means a
                // second call is a no-op.
                tipsView = mAct.get().findViewById(R.id.voice_instruction_tips);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (tipsView != null) {
                Log.d(TAG, "addTipsUI The Tips UI has all ready add ");
                return;
            }
            Log.d(TAG, "addTipsUI 00001");
            tipsView = mVoiceTips.getTipsView(mAct.get());
            if (tipsView != null) {
                Log.d(TAG, "addTipsUI 00002");
                // This id is what the lookups in this method, showTipsLayer and hideTipsLayer rely
                // on.
                tipsView.setId(R.id.voice_instruction_tips);
                mAct.get().addContentView(tipsView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                // Not focusable and disabled, so the overlay does not take focus from the
                // activity's views; bringToFront keeps it above content already in the window.
                tipsView.setFocusable(false);
                tipsView.setEnabled(false);
                tipsView.bringToFront();
                // Binding happens only after attaching, which lets VoiceTipsImpl find its child
                // views and apply text set earlier.
                mVoiceTips.onTipsViewAdd(mAct.get());
                Log.d(TAG, "addTipsUI 00003");
                // Reached only on the first attach, so the activity is told the UI is ready once,
                // not on repeated calls.
                if (mAct != null && mAct.get() instanceof IInstruction) {
                    ((IInstruction) mAct.get()).onInstrucUiReady();
                }
            }
            Log.d(TAG, "addTipsUI 00004");
        }
    }

    public void setMenuShowing(boolean show) {
        if (mVoiceTips != null) {
            mVoiceTips.setMenuShowing(show);
        }
    }

    public void setLeftBackShowing(boolean show) {
        if (mVoiceTips != null) {
            mVoiceTips.setLeftBackShowing(show);
        }
    }

    // 帮助浮层显示一段时间后自动关闭
    private final Runnable mDismissHelpLayer = new Runnable() {
        @Override
        public void run() {
            try {
                // Checks again when it runs, since within the 4 s the dialog may already be hidden
                // or the manager destroyed; exceptions from dismiss are printed and swallowed.
                if (isHelpLayerShowing()
                        && mAct != null && mAct.get() != null
                        && mHelpLayer != null) {
                    mHelpLayer.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void showHelpLayer() {
        if (mAct != null && mAct.get() != null && mHelpLayer != null) {
            // Every call starts the 4 s afresh, even when the dialog is already showing: the
            // dismiss left from an earlier show is dropped before a new one is posted.
            if (!mHelpLayer.isShowing()) {
                mHelpLayer.show();
            }
            // getHelpView returns the view inflated during show, so the timer is posted on the
            // view the dialog displays.
            View helpView = mHelpLayer.getHelpView(mAct.get());
            helpView.removeCallbacks(mDismissHelpLayer);
            helpView.postDelayed(mDismissHelpLayer, 4000L);
        }
    }

    public boolean isHelpLayerShowing() {
        if (mAct != null && mAct.get() != null && mHelpLayer != null) {
            return mHelpLayer.isShowing();
        }
        return false;
    }

    public void hideHelpLayer() {
        if (mAct != null && mAct.get() != null && mHelpLayer != null) {
            // Only dismisses; a pending auto-dismiss stays posted and later finds the dialog not
            // showing.
            if (mHelpLayer.isShowing()) {
                mHelpLayer.dismiss();
            }
        }
    }

    public void showTipsLayer() {
        if (mAct != null && mAct.get() != null && mVoiceTips != null) {
            View tipsView = null;
            try {
                tipsView = mAct.get().findViewById(R.id.voice_instruction_tips);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (tipsView != null) {
                // Before addTipsUI the lookup returns null and nothing happens.
                if (tipsView.getVisibility() != View.VISIBLE) {
                    tipsView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void hideTipsLayer() {
        if (mAct != null && mAct.get() != null && mVoiceTips != null) {
            View tipsView = null;
            try {
                tipsView = mAct.get().findViewById(R.id.voice_instruction_tips);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (tipsView != null) {
                Log.d(TAG, "hideHelpLayer The helpView UI has all ready add ");
                if (tipsView.getVisibility() == View.VISIBLE) {
                    // GONE rather than INVISIBLE, so the overlay takes no layout space while
                    // hidden.
                    tipsView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Each widget releases its own references before it is nulled; after this, every public method
     * here has no effect on the widgets.
     */
    public void onDestroy() {
        mInstructConfig = null;
        if (mVoiceTips != null) {
            mVoiceTips.onDestroy();
            mVoiceTips = null;
        }

        if (mHelpLayer != null) {
            mHelpLayer.onDestroy();
            mHelpLayer = null;
        }

        mAct = null;
    }
}
