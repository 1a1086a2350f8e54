/*
 * validate() returns an empty string for a good ID card number, and otherwise a message naming the
 * broken rule. Both the 18- and 15-character forms are covered.
 */
package qsbk.app.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IdCardValidatorTest {

    @Test
    public void acceptsValidNumbersOfBothLengths() throws Exception {
        assertEquals("", IdCardValidator.validate("11010519491231002X"));
        // The check character X is accepted in lower case too.
        assertEquals("", IdCardValidator.validate("11010519491231002x"));
        assertEquals("", IdCardValidator.validate("440524198001010013"));
        assertEquals("", IdCardValidator.validate("110105491231002"));
    }

    @Test
    public void refusesEachBrokenRule() throws Exception {
        // Length is checked for null too, so a null number gets the length message.
        assertEquals("身份证号码长度应为15位或18位", IdCardValidator.validate("1101051949123100"));
        assertEquals("身份证号码长度应为15位或18位", IdCardValidator.validate(null));
        assertEquals("身份证号码格式不正确", IdCardValidator.validate("1101051949123100AX"));
        assertEquals("身份证号码地区编码错误", IdCardValidator.validate("99010519491231002X"));
        assertEquals("身份证号码出生日期无效", IdCardValidator.validate("110105194902310021"));
        assertEquals("身份证号码出生日期不在有效范围内", IdCardValidator.validate("110105289901010021"));
        // It has the same first 17 characters as the valid 11010519491231002X, so only the check
        // character is wrong.
        assertEquals("身份证号码校验位错误", IdCardValidator.validate("110105194912310021"));
    }
}
