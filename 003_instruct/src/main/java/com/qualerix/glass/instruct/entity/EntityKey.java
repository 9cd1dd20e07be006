/*
 * Holds a display name with its language, pinyin, help text, an attached object of any type and a
 * margin value. The chainable setters fill it in, copy duplicates it, and getNowLanguage picks the
 * Language that matches the default locale.
 */
package com.qualerix.glass.instruct.entity;

import java.util.Locale;

public class EntityKey {

    public String name;
    public Language language;
    public String pinYin;
    public String helpContent;
    public Object other;
    public float margins = 0;

    /**
     * Only copy uses this, and copy then sets every field itself.
     */
    private EntityKey(){}
    
    /**
     * A null language falls back to zh.
     */
    public EntityKey(Language language, String name) {
        this.language = language;
        if (this.language == null) {
            this.language = Language.zh;
        }

        this.name = name;
    }

    /**
     * Always sets zh, since pinyin only applies to Chinese names.
     */
    public EntityKey(String name, String pinYin) {
        this.language = Language.zh;
        this.name = name;
        this.pinYin = pinYin;
    }

    /**
     * Shallow copy: the new key refers to the same other object as the original.
     */
    public EntityKey copy(){
        EntityKey key = new EntityKey();
        key.name = name;
        key.language = language;
        key.pinYin = pinYin;
        key.margins = margins;
        key.helpContent = helpContent;            
        key.other = other;
        return key;
    }
    
    public EntityKey setOther(Object other){
        this.other = other;
        return this;
    }    

    public EntityKey setName(String name){
        this.name = name;
        return this;
    }       

    public EntityKey setPinYin(String pinYin){
        this.pinYin = pinYin;
        return this;
    }       
    
    public EntityKey setHelpContent(String helpContent){
        this.helpContent = helpContent;
        return this;
    }   
    
    public EntityKey setMargins(float margins){
        this.margins = margins;
        return this;
    }
    

    
    /**
     * Compares Locale's lowercase language code with the enum constant names. A default locale of
     * en gives en, while a code with no matching constant, such as fr, gives zh.
     */
    public static Language getNowLanguage(){
        Language configLanguage = Language.zh;
        String nowLocale = Locale.getDefault().getLanguage();
        for(int i = 0;i<Language.values().length;i++){
            if(Language.values()[i].name().equals(nowLocale)){
                configLanguage = Language.values()[i];
                break;
            }
        }
        
        return configLanguage;
    }
    
    public static enum Language {
        zh, en
    }

    @Override
    public String toString() {
        // Leaves margins out of the text.
        return "EntityKey [ name:" + name + "，language：" + language + "，pinYin："
                + pinYin + "，helpContent：" + helpContent + "，other：" + other
                + "]";
    }
    
}
