/*
 * Groups a language, the strings placed before and after a number, help text and a start–end
 * range. The range is set separately through setNumber and stays 0 to 0 until then.
 */
package com.qualerix.glass.instruct.type;

import com.qualerix.glass.instruct.entity.EntityKey;

public class NumberKey {

    public String prefix;
    public String subfix;
    public int startNumber;
    public int endNumber;
    public EntityKey.Language language;
    public String helpContent;

    public NumberKey(EntityKey.Language language, String prefix, String subfix, String helpContent) {
        this.language = language;
        this.prefix = prefix;
        this.subfix = subfix;
        this.helpContent = helpContent;
    }

    public void setNumber(int startNum, int endNum) {
        this.startNumber = startNum;
        this.endNumber = endNum;
    }

}
