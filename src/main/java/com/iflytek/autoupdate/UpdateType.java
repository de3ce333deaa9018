/*
 * Four update types, where declaration order gives NoNeed ordinal 0 through UpdateDirect ordinal
 * 3.
 */
package com.iflytek.autoupdate;

/**
 * 更新类型: 0 不需要更新, 1 建议更新, 2 强制更新, 3 静默更新
 */
public enum UpdateType {
	NoNeed, Recommend, Force, UpdateDirect
}
