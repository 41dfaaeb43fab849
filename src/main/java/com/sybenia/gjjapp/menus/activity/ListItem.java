package com.sybenia.gjjapp.menus.activity;

import java.util.HashMap;

/**
 * 主页列表项: mType 0 头条, 1 普通行; mMap 0 id, 1 标题, 2 图标, 3 摘要
 */
public class ListItem {
	public int mType;
	public HashMap<Integer, Object> mMap;

	public ListItem(int type, HashMap<Integer, Object> map) {
		mType = type;
		mMap = map;
	}
}
