/*
 * Spells an int of up to five digits in Chinese numerals by recursing on its digit count: each
 * branch writes the leading digit with its unit, then converts the remainder. A 零 goes in when the
 * remainder is nonzero but has fewer digits than the place just written, so 105 gives 一百零五 and
 * 10010 gives 一万零一十.
 */
package com.qualerix.glass.instruct.type;

public class NumberToZh{
    
    public static String numberToZh(int intInput) {
        String si = String.valueOf(intInput);
        String sd = "";
        // Zero gives an empty string, because getSingleZh has no case for it.
        if (si.length() == 1) { // 个
            sd += getSingleZh(intInput);
            return sd;
        } else if (si.length() == 2) { // 十
            // A leading 1 gives 十 rather than 一十, so 12 gives 十二. Inside a larger number the 一
            // is put back before returning, so 110 gives 一百一十 and 1010 gives 一千零一十.
            if (si.substring(0, 1).equals("1")) { // 首字符为1
                sd += "十";
            } else {
                sd += (getSingleZh(intInput / 10) + "十");
            }
            sd += numberToZh(intInput % 10);
        } else if(si.length() == 3){ //百
            sd += (getSingleZh(intInput/100) + "百");
            // A zero remainder adds nothing, so 200 gives 二百 with no trailing 零.
            if (intInput%100 != 0 && String.valueOf(intInput%100).length()<2) {
                sd += "零";
            }          
            sd += numberToZh(intInput%100);
        }else if (si.length() == 4) { //千
            sd += (getSingleZh(intInput/1000) + "千");
            if (intInput%1000 != 0 && String.valueOf(intInput%1000).length()<3) {
                sd += "零";
            }           
            sd += numberToZh(intInput%1000);
        } else if (si.length() == 5) { // 万
            sd += (getSingleZh(intInput / 10000) + "万");        
            if (intInput%10000 != 0 && String.valueOf(intInput%10000).length()<4) {
                sd += "零";
            }             
            sd += numberToZh(intInput % 10000);
        }       
        // A number of six or more digits matches no branch and returns an empty string.
        return sd.replace("百十", "百一十").replace("零十", "零一十");
    }
    
    /**
     * Gives the numeral for 1 to 9 and an empty string for any other value, which makes zero
     * digits vanish from the result.
     */
    private static String getSingleZh(int input){
        String sd = "";
        switch (input) {
        case 1:
            sd += "一";
            break;
        case 2:
            sd += "二";
            break;
        case 3:
            sd += "三";
            break;
        case 4:
            sd += "四";
            break;
        case 5:
            sd += "五";
            break;
        case 6:
            sd += "六";
            break;
        case 7:
            sd += "七";
            break;
        case 8:
            sd += "八";
            break;
        case 9:
            sd += "九";
            break;
        }
        
        return sd;
        
    }
}
