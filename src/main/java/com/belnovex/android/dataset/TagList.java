package com.belnovex.android.dataset;

/**
 * Key names of the tag list returned by getTagList.
 */
public class TagList {
	/**
	 * Changing either value changes which key is read from the tag list.
	 */
	public static final String TAGLIST = "tag_list";
	public static final String TAG = "tag";
}
