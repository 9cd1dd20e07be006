/*
 * Full-screen transparent dialog that lists voice commands from an InstructConfig in four columns:
 * global commands, context commands split between left and right, and special commands. The layout
 * is inflated once and its four containers are cached. Each show clears the containers, rebuilds
 * the rows from the configuration set by setHelpContent, and fades the view in. Setting the
 * configuration only stores it, so a new one appears on the next show. onDestroy drops every view
 * and the configuration reference.
 */
package com.qualerix.glass.instruct.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualerix.glass.instruc.R;
import com.qualerix.glass.instruct.entity.InstructConfig;
import com.qualerix.glass.instruct.entity.InstructEntity;
import com.qualerix.glass.instruct.util.AutoScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class VoiceHelpLayer extends Dialog {
    /**
     * 帮助指令View,
     * 包括(全局指令，应用上下文指令，应用特殊指令等)
     */
    private View mHelpView;
    /**
     * 帮助UI动画效果
     */
    private Animation mShowAction, mHiddenAction;

    /**
     * 帮助弹层全局指令显示的布局Layout
     */
    private LinearLayout mGlobalLay;

    /**
     * 与帮助弹层应用上下文指令显示的布局Layout(左边)
     */
    private LinearLayout mUserLeftLay;

    /**
     * 与帮助弹层应用上下文指令显示的布局Layout(右边)
     */
    private LinearLayout mUserRightLay;
    /**
     * 与帮助弹层应用特殊指令显示布局Layout
     */
    private LinearLayout mUserSpecialLay;

    /**
     * Read only when the dialog is shown; a null value leaves every column empty.
     */
    private InstructConfig mInstrucConfig;

    public VoiceHelpLayer(Context context) {
        super(context, R.style.DialogTransparent);
        try {
            // requestFeature has to run before any content is set, hence it is in the constructor;
            // a failure is printed and otherwise ignored.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fade-in from 0.2 to full opacity over 300 ms, started in onHelpViewShow.
        mShowAction = new AlphaAnimation(0.2f, 1.0f);
        mShowAction.setDuration(300);
        mHiddenAction = new AlphaAnimation(1.0f, 0.0f);
        mHiddenAction.setDuration(300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the view if getHelpView already inflated it, so the cached columns are the ones
        // on screen.
        getHelpView(getContext());
        setContentView(mHelpView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The window type and full-screen size are applied on each start, once the window
            // exists; errors are printed and ignored.
            getWindow().setType(WindowManager.LayoutParams.LAST_APPLICATION_WINDOW);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflated with no parent so the dialog can own the view; later calls return the cached
     * instance whatever context is passed.
     */
    public View getHelpView(Context context) {
        if (mHelpView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            mHelpView = inflater.inflate(R.layout.layout_voice_help, null);
            mGlobalLay = mHelpView.findViewById(R.id.voice_help_global_lay);
            mUserLeftLay = mHelpView.findViewById(R.id.voice_help_user_left_lay);
            mUserRightLay = mHelpView.findViewById(R.id.voice_help_user_right_lay);
            mUserSpecialLay = mHelpView.findViewById(R.id.voice_help_user_special_lay);
        }
        return mHelpView;
    }

    @Override
    public void show() {
        super.show();
        // Rows are rebuilt after super.show(), which runs onCreate on the first show, so the
        // layout is inflated and the containers exist by then.
        onHelpViewShow();
    }

    public void onHelpViewShow() {
        // Clearing first keeps repeated shows from stacking duplicate rows.
        clearAllInstrucLay();
        // 设置帮助数据
        fillAllInstrucLay();
        if (mHelpView != null) {
            mHelpView.startAnimation(mShowAction);
        }
    }

    /**
     * 清除帮助弹层全部的指令View
     */
    private void clearAllInstrucLay() {
        if (mGlobalLay != null) {
            mGlobalLay.removeAllViews();
        }
        if (mUserSpecialLay != null) {
            mUserSpecialLay.removeAllViews();
        }
        if (mUserRightLay != null) {
            mUserRightLay.removeAllViews();
        }
        if (mUserLeftLay != null) {
            mUserLeftLay.removeAllViews();
        }
    }

    private void addInstructView(LinearLayout linearLay, String text) {
        // Null or empty text adds nothing, which also covers a null returned by getHelpText.
        if (linearLay == null
                || TextUtils.isEmpty(text)) {
            return;
        }
        TextView textView = new TextView(linearLay.getContext());
        textView.setLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(linearLay.getContext().getResources()
                .getColor(R.color.help_layer_instruct_text));
        // Size and row height are design units converted by AutoScreenUtil.pt2Px, which is why the
        // raw-pixel unit is used here.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                AutoScreenUtil.pt2Px(40, linearLay.getContext()));
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textView.setGravity(Gravity.START);
        textView.setText(text);
        // Each row fills the column width at a fixed height of 70 units; a single line with an end
        // ellipsis keeps long text inside it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                AutoScreenUtil.pt2Px(70, linearLay.getContext()));
        linearLay.addView(textView, lp);
    }

    /**
     * 添加帮助弹层全部的指令View
     */
    private void fillAllInstrucLay() {
        if (mHelpView == null
                || mInstrucConfig == null) {
            return;
        }
        if (mInstrucConfig.getInstructMap() == null) {
            return;
        }

        // Row order follows the iteration order of the map's values(), so column order depends on
        // the map implementation the configuration returns.
        List <InstructEntity> instructEntityList =
                new ArrayList <>(mInstrucConfig.getInstructMap().values());
        if (instructEntityList.size() <= 0) {
            return;
        }
        // 全局指令数据List
        List <String> globalArray = new ArrayList <>();
        // 左侧上下图指令态数据List
        List <String> userLeftArray = new ArrayList <>();
        // 右侧上下图指令态数据List
        List <String> userRightArray = new ArrayList <>();
        // 指令特殊态(特殊上下文指令)数据List
        List <String> userSpecialArray = new ArrayList <>();

        String instrcContent;
        // Counts only context commands, so they alternate columns: the 1st, 3rd and 5th go left
        // and the 2nd and 4th go right; with three such commands the left gets two and the right
        // one.
        int userCount = 0;
        for (InstructEntity instructEntity : instructEntityList) {
            // The global check comes first, so a global entity that also has a type still lands in
            // the global column.
            if (instructEntity.isGlobal()) {
                // 全局指令
                instrcContent = getHelpText(instructEntity);
                globalArray.add(instrcContent);
            } else if (instructEntity.getType() == null) {
                // 应用上下文指令
                userCount++;
                if (userCount % 2 == 0) {
                    userRightArray.add(getHelpText(instructEntity));
                } else {
                    userLeftArray.add(getHelpText(instructEntity));
                }
            } else {
                // 应用特殊上下文指令
                instrcContent = instructEntity.getHelpContent();
                if (!TextUtils.isEmpty(instrcContent)
                    && !userSpecialArray.contains(instrcContent)) {
                    userSpecialArray.add(instrcContent);
                }
            }
        }
        //开始填充三个层级的指令数据
        //全局数据填充
        for (String globalContent : globalArray) {
            addInstructView(mGlobalLay, globalContent);
        }
        //左侧上下指令数据填充
        for (String leftContent : userLeftArray) {
            addInstructView(mUserLeftLay, leftContent);
        }
        //右侧上下指令数据填充
        for (String rightContent : userRightArray) {
            addInstructView(mUserRightLay, rightContent);
        }
        //特殊上下文指令数据填充
        for (String specialContent : userSpecialArray) {
            addInstructView(mUserSpecialLay, specialContent);
        }
    }

    private String getHelpText(final InstructEntity instructEntity) {
        if (instructEntity != null) {
            String instrcContent = instructEntity.getHelpContent();
            //如果帮助信息文本长度为0，则返回普通指令文本
            return TextUtils.isEmpty(instrcContent) ? instructEntity.getName() : instrcContent;
        }
        return null;
    }

    public void setHelpContent(InstructConfig instructConfig) {
        mInstrucConfig = instructConfig;
    }

    /**
     * Only drops references; it does not dismiss the dialog.
     */
    public void onDestroy() {
        mHelpView = null;
        mInstrucConfig = null;
        mGlobalLay = null;
        mUserLeftLay = null;
        mUserRightLay = null;
        mUserSpecialLay = null;
    }
}
