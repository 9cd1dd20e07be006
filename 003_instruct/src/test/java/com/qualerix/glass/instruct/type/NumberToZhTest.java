/*
 * Checks numberToZh against nine numbers covering zero gaps ("零"), a leading bare "十", tens inside
 * hundreds and five-digit values.
 */
package com.qualerix.glass.instruct.type;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberToZhTest {

    @Test
    public void numeralsFollowTheStandardForms() {
        int[] numbers = {1, 10, 12, 20, 105, 110, 1010, 10005, 99999};
        String[] expected = {"一", "十", "十二", "二十", "一百零五", "一百一十", "一千零一十", "一万零五", "九万九千九百九十九"};
        for (int i = 0; i < numbers.length; i++) {
            assertEquals(String.valueOf(numbers[i]), expected[i], NumberToZh.numberToZh(numbers[i]));
        }
    }
}
