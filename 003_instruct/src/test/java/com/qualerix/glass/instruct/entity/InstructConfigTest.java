/*
 * Tests for InstructConfig. Adding an entity fills in missing pinyin and drops entities that fail
 * check(). Entries are found, replaced and removed by name in a given language, with zh as the
 * default. User and global entries can be cleared apart.
 */
package com.qualerix.glass.instruct.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InstructConfigTest {

    @Test
    public void pinYinIsCompletedAndCheckedWhenAdded() {
        InstructConfig config = new InstructConfig()
                .addInstructEntity(new InstructEntity().setName("显示帮助"))
                .addInstructEntity(new InstructEntity().setName("打开WiFi 热点"))
                .addInstructEntity(new InstructEntity().setName("重播").setPinYin("chong bo"))
                .addInstructEntity(new InstructEntity().setShowTips(true));

        assertEquals("xian shi bang zhu", config.getInstructByName("显示帮助").getPinYin());
        // Chinese characters become space-separated syllables, a Latin run such as "WiFi" is kept
        // whole, and the name's own space does not double.
        assertEquals("da kai WiFi re dian", config.getInstructByName("打开WiFi 热点").getPinYin());
        assertEquals("chong bo", config.getInstructByName("重播").getPinYin());
        // the entry with no name fails check() and is not kept
        assertEquals(3, config.getInstructList().size());
        // The added entries passed, so a bare named entity failing check() points to
        // addInstructEntity completing it first.
        assertFalse(new InstructEntity().setName("拍照").check());
    }

    @Test
    public void entriesAreFoundReplacedRemovedAndClearedByName() {
        // One entity keyed in two languages: zh with explicit pinyin, en by name only.
        Map<EntityKey.Language, EntityKey> keys = new EnumMap<>(EntityKey.Language.class);
        keys.put(EntityKey.Language.zh, new EntityKey("拍照", "pai zhao"));
        keys.put(EntityKey.Language.en, new EntityKey(EntityKey.Language.en, "photo"));
        InstructEntity photo = new InstructEntity().setKeyMap(keys);
        InstructEntity home = new InstructEntity().setName("返回首页").setGlobal(true);
        InstructConfig config = new InstructConfig().addInstructEntity(photo).addInstructEntity(home);

        assertSame(photo, config.getInstructByName(EntityKey.Language.en, "photo"));
        assertSame(photo, config.getInstructByName("拍照"));
        // Lookup without a language searches zh names only, so the en name is not found.
        assertNull(config.getInstructByName("photo"));
        assertNull(config.getInstructByName(EntityKey.Language.en, "返回首页"));

        InstructEntity again = new InstructEntity().setName("拍照");
        config.addInstructEntity(again);
        assertSame(again, config.getInstructByName("拍照"));
        // Adding another entity with the zh name "拍照" replaces photo, so the count stays 2.
        assertEquals(2, config.getInstructList().size());
        // False because the replacement has no en key, so "photo" no longer matches.
        assertFalse(config.removeInstruct(EntityKey.Language.en, "photo"));
        assertTrue(config.removeInstruct("拍照"));
        assertFalse(config.removeInstruct("拍照"));

        config.addInstructEntity(photo);
        assertTrue(config.removeInstruct(EntityKey.Language.en, "photo"));
        config.addInstructEntity(photo);
        // clearUserInstruct keeps only global entries; clearGlobalInstruct below removes only
        // those.
        config.clearUserInstruct();
        assertEquals("[返回首页]", names(config));
        config.addInstructEntity(photo);
        config.clearGlobalInstruct();
        assertEquals("[拍照]", names(config));
    }

    private static String names(InstructConfig config) {
        return config.getInstructMap().keySet().toString();
    }
}
