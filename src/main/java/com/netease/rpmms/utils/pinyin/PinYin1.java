/*
 * Converts names to toneless lowercase pinyin and initials, one character at a time. The
 * conversion goes through one shared formatter, so every pinyin4j lookup uses the same settings.
 * Callers take the single instance from getInstance.
 */
package com.netease.rpmms.utils.pinyin;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells names in pinyin for sorting and search, through pinyin4j.
 */
public class PinYin1 {
	private static final PinYin1 sInstance = new PinYin1();
	private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();
	private Context mContext;

	private PinYin1() {
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		// Lowercase without tones gives plain syllables such as "zhang", from which both the
		// pinyin and the initials are built.
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	public static PinYin1 getInstance() {
		return sInstance;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Returns { pinyin, first letters } in lower case: a Chinese character gives its syllable and
	 * that syllable's first letter, other letters and digits stay as they are and give a first
	 * letter where a word starts, and anything else is left out. "张三" gives { "zhangsan", "zs" }.
	 * Null for an empty name.
	 */
	public String[] getPinYin(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		StringBuilder pinyin = new StringBuilder();
		StringBuilder letters = new StringBuilder();
		boolean inWord = false;
		for (char ch : name.toCharArray()) {
			String[] syllables = null;
			try {
				// pinyin4j gives null for a non-Chinese character. A format error is only printed,
				// leaving syllables null, so that character falls through to the other branches.
				syllables = PinyinHelper.toHanyuPinyinStringArray(ch, mFormat);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (syllables != null && syllables.length > 0) {
				// A character with several readings uses only its first one. A Chinese character
				// also ends any Latin word, so "A张B" gives the initials "azb".
				pinyin.append(syllables[0]);
				letters.append(syllables[0].charAt(0));
				inWord = false;
			} else if (Character.isLetterOrDigit(ch)) {
				char lower = Character.toLowerCase(ch);
				pinyin.append(lower);
				if (!inWord) {
					letters.append(lower);
				}
				inWord = true;
			} else {
				inWord = false;
			}
		}
		return new String[] { pinyin.toString(), letters.toString() };
	}
}
