package com.cyvolio.cloud.manager.data;

/**
 * 点播操作记录（VodPlayManager 最多保留5条）
 */
public class VodOperateRecord {
}
