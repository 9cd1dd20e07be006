/*
 * Describes one instruction through fluent setters, holding one EntityKey per language in an
 * EnumMap. The zh-only accessors go through the zh key. Setters create that key on first use
 * through zhKey; getters return null or 0 without creating it. completPinYin derives the zh pinyin
 * with pinyin4j, and check then requires a name and a pinyin. InstructConfig calls these two in
 * that order when adding.
 */
package com.qualerix.glass.instruct.entity;

import android.text.TextUtils;

import com.qualerix.glass.instruct.type.NumberKey;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.EnumMap;
import java.util.Map;

/**
 * One voice instruction: a key per language, its flags and the app's callback. The name, pinyin,
 * help text, margins and other object without a language are the zh key's.
 */
public class InstructEntity {

    /**
     * An EnumMap iterates in Language declaration order; setKeyMap may replace it with a map of
     * any kind.
     */
    private Map<EntityKey.Language, EntityKey> mKeyMap = new EnumMap<>(EntityKey.Language.class);
    private boolean global;
    private boolean showTips;
    private boolean ignoreHelp;
    private boolean ignoreToast;
    private boolean ignoreSoundEffect;
    /**
     * The kind of a special entry, null for an ordinary one.
     */
    private NumberKey type;
    private IInstructReceiver callback;

    public InstructEntity setKeyMap(Map<EntityKey.Language, EntityKey> keyMap) {
        // Null gives a fresh empty map; a non-null map is kept by reference, so the caller's later
        // changes show here.
        mKeyMap = keyMap != null ? keyMap : new EnumMap<EntityKey.Language, EntityKey>(EntityKey.Language.class);
        return this;
    }

    public Map<EntityKey.Language, EntityKey> getCloneKeyMap() {
        // A new EnumMap holding each key's copy(), so edits to the returned map itself do not
        // touch this entity.
        Map<EntityKey.Language, EntityKey> map = new EnumMap<>(EntityKey.Language.class);
        for (Map.Entry<EntityKey.Language, EntityKey> entry : mKeyMap.entrySet()) {
            map.put(entry.getKey(), entry.getValue().copy());
        }
        return map;
    }

    public EntityKey getEntityKey(EntityKey.Language language) {
        return mKeyMap.get(language);
    }

    /**
     * The zh key, made when there is none.
     */
    private EntityKey zhKey() {
        EntityKey key = mKeyMap.get(EntityKey.Language.zh);
        // Only setters reach this, so reading a missing zh key never adds one.
        if (key == null) {
            key = new EntityKey(EntityKey.Language.zh, null);
            mKeyMap.put(EntityKey.Language.zh, key);
        }
        return key;
    }

    public InstructEntity setName(String name) {
        zhKey().setName(name);
        return this;
    }

    public String getName() {
        EntityKey key = mKeyMap.get(EntityKey.Language.zh);
        return key == null ? null : key.name;
    }

    public InstructEntity setPinYin(String pinYin) {
        zhKey().setPinYin(pinYin);
        return this;
    }

    public String getPinYin() {
        EntityKey key = mKeyMap.get(EntityKey.Language.zh);
        return key == null ? null : key.pinYin;
    }

    public String getHelpContent() {
        EntityKey key = mKeyMap.get(EntityKey.Language.zh);
        return key == null ? null : key.helpContent;
    }

    public InstructEntity setMargins(float margins) {
        zhKey().setMargins(margins);
        return this;
    }

    public float getMargins() {
        EntityKey key = mKeyMap.get(EntityKey.Language.zh);
        // Returns 0 when there is no zh key.
        return key == null ? 0 : key.margins;
    }

    public InstructEntity setOther(Object other) {
        zhKey().setOther(other);
        return this;
    }

    public Object getOther() {
        EntityKey key = mKeyMap.get(EntityKey.Language.zh);
        return key == null ? null : key.other;
    }

    public InstructEntity setGlobal(boolean global) {
        this.global = global;
        return this;
    }

    public boolean isGlobal() {
        return global;
    }

    public InstructEntity setShowTips(boolean showTips) {
        this.showTips = showTips;
        return this;
    }

    public boolean isShowTips() {
        return showTips;
    }

    public InstructEntity setIgnoreHelp(boolean ignoreHelp) {
        this.ignoreHelp = ignoreHelp;
        return this;
    }

    public boolean isIgnoreHelp() {
        return ignoreHelp;
    }

    public InstructEntity setIgnoreToast(boolean ignoreToast) {
        this.ignoreToast = ignoreToast;
        return this;
    }

    public boolean isIgnoreToast() {
        return ignoreToast;
    }

    public InstructEntity setIgnoreSoundEffect(boolean ignoreSoundEffect) {
        this.ignoreSoundEffect = ignoreSoundEffect;
        return this;
    }

    public boolean isIgnoreSoundEffect() {
        return ignoreSoundEffect;
    }

    public InstructEntity setType(NumberKey type) {
        this.type = type;
        return this;
    }

    public NumberKey getType() {
        return type;
    }

    public InstructEntity setCallback(IInstructReceiver callback) {
        this.callback = callback;
        return this;
    }

    public IInstructReceiver getCallback() {
        return callback;
    }

    /**
     * Gives a zh key with a name and no pinyin the pinyin of its name: lowercase toneless
     * syllables split by single spaces, so 显示帮助 gives "xian shi bang zhu". A run of characters
     * with no pinyin stays as it is, as one word.
     */
    public void completPinYin() {
        EntityKey key = mKeyMap.get(EntityKey.Language.zh);
        // A pinyin that was already set is never overwritten; without a zh key or a name there is
        // nothing to derive from.
        if (key == null || TextUtils.isEmpty(key.name) || !TextUtils.isEmpty(key.pinYin)) {
            return;
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // Lowercase, no tone marks, and ü written as v, so 绿 gives "lv".
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder pinYin = new StringBuilder();
        boolean inWord = false;
        for (char c : key.name.toCharArray()) {
            if (Character.isWhitespace(c)) {
                // Whitespace is dropped but ends a run of characters without pinyin, so the next
                // character gets a space before it.
                inWord = false;
                continue;
            }
            String[] syllables = null;
            try {
                // For a character with several readings only the first, syllables[0], is used;
                // characters with no pinyin give null here.
                syllables = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            boolean hasPinYin = syllables != null && syllables.length > 0;
            // A space goes before each syllable and before the start of each run without pinyin.
            // For example, "拍照A4" gives "pai", "pai zhao", "pai zhao A", then "pai zhao A4".
            if (pinYin.length() > 0 && (hasPinYin || !inWord)) {
                pinYin.append(' ');
            }
            pinYin.append(hasPinYin ? syllables[0] : String.valueOf(c));
            inWord = !hasPinYin;
        }
        // A name made only of whitespace yields "", so check then fails.
        key.pinYin = pinYin.toString();
    }

    /**
     * True when the zh key has a name and a pinyin.
     */
    public boolean check() {
        // Only the zh key is checked; keys in other languages may lack a name.
        return !TextUtils.isEmpty(getName()) && !TextUtils.isEmpty(getPinYin());
    }
}
