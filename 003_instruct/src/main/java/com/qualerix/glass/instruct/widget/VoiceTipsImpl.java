/*
 * Tips overlay that inflates its layout once but looks up its children only when onTipsViewAdd is
 * called after the view is attached. Text given before that is kept in mTipsContent and applied at
 * binding; later text goes straight to the TextView. The menu and back toggles do nothing until
 * binding. onDestroy clears the animation on the text group and drops the view references.
 */
package com.qualerix.glass.instruct.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualerix.glass.instruc.R;
import com.qualerix.glass.instruct.anima.BraetheInterpolator;

public class VoiceTipsImpl implements IVoiceTips {
    private View mTipsView;
    private ViewGroup mTextGrop;
    private TextView mTipsTv;
    private ViewGroup mTipsMenuLay;
    private ViewGroup mLeftBackLay;
    /**
     * Latest text, kept so onTipsViewAdd can apply it when the TextView did not exist yet.
     */
    private String mTipsContent;

    @Override
    public View getTipsView(Context context) {
        if (mTipsView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent because the caller attaches it; repeated calls return the
            // same view.
            mTipsView = inflater.inflate(R.layout.layout_voice_tips, null);
        }
        return mTipsView;
    }

    @Override
    public void setTipsContent(String content) {
        mTipsContent = content;
        if (mTipsTv != null) {
            mTipsTv.setText(content);
        }
    }

    @Override
    public void setMenuShowing(boolean show) {
        if (mTipsMenuLay != null) {
            // GONE also removes the layout from measuring, not just from drawing.
            mTipsMenuLay.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setLeftBackShowing(boolean show) {
        if (mLeftBackLay != null) {
            mLeftBackLay.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onTipsViewAdd(Context context) {
        if (mTipsView != null) {
            // Lookups return null if the layout lacks an id; each later use of these fields checks
            // for null first.
            mTextGrop = mTipsView.findViewById(R.id.voice_tips_linear_lay);
            mTipsTv = mTipsView.findViewById(R.id.voice_tips_tips_tv);
            mTipsMenuLay = mTipsView.findViewById(R.id.voice_tips_menu_lay);
            mLeftBackLay = mTipsView.findViewById(R.id.voice_tips_left_back_lay);
            if (mTipsTv != null) {
                mTipsTv.setText(mTipsContent);
            }
        }
    }

    /**
     * Starts an endlessly repeating alpha breathing animation on the view.
     */
    private void startAlphaBreathAnimation(View view, long time) {
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 0.8f);
        alphaAnimator.setDuration(time);
        alphaAnimator.setInterpolator(new BraetheInterpolator());
        alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        alphaAnimator.start();
    }

    @Override
    public void onDestroy() {
        if (mTextGrop != null) {
            mTextGrop.clearAnimation();
            mTextGrop = null;
        }
        mTipsView = null;
        mTipsTv = null;
    }
}
