/*
 * Carries the state of one download task as public fields, from ids and file details to speeds,
 * progress and offline or accelerated flags. Integer code constants, grouped by purpose, sit
 * alongside the fields. Callers read and write the fields directly; the class has no logic besides
 * toString.
 */
package com.cyvolio.cloud.model;

import java.io.Serializable;

/**
 * 任务信息实体类
 */
public class TaskInfo implements Serializable {

  /**
   * Keeping this value fixed lets stored serialized tasks be read back after compatible changes
   * such as added fields.
   */
  private static final long serialVersionUID = 1L;
  
  public boolean isSelected = false; // 是否选中
  public boolean shakestatus = false; // 状态变换
  public int mTaskId;     // 任务ID
  public int mRowId;      // 本地库ID
  public long mLxTaskId;  // 如果是离线任务,其在离线服务器的ID
  /**
   * Starts at -1, which matches none of the constants declared here, so an untouched task can be
   * told apart.
   */
  public int accelerateStatus = -1; //"加速状态"
  public int mTaskState;  // 任务状态
  public String mFileName;// 任务名称
  public long downloadedSize;  // 同一个任务，状态改变时保存下载过的文件的大小
  public long fileSize;   // 文件大小
  public int mDownloadSpeed;  // 下载速度
  public int mDownloadSpeedFromLX;  // 离线速度
  public boolean mIsOperating;
  public String mUrl;
  public String orinUrl;    // 用于保存被转换前的链接
  /**
   * Holds one of the two string flags declared below; a new task starts at "0".
   */
  public String flage = FLAGE_BIAN_XIA_BIAN_BO_NO;    // 转换的链接 flage 为1
  public String cid;
  public String gcid;
  public int progress;
  public String cookie;
  public boolean isFromLX;  // 是否为查询离线服务器获得的离线任务
  public boolean isAccelerated; // 是否为加速任务
  public int task_type; // 任务类型
  public String file_suffix;
  public int sub_file_num;
  public int live_time;
  public int failedCode; // 下载失败的原因
  public int from; // 从哪里添加进来的
  public boolean isOpenFile; // 标记任务是否可进入观看页面
  public String mfilePath; // 任务保存地址
  public String o_gcid; 
  public String setction;  // 扇区下载
  public int taskFinishTime;  // 任务完成时间
  
  public static final String FLAGE_BIAN_XIA_BIAN_BO_NO = "0";
  public static final String FLAGE_BIAN_XIA_BIAN_BO_YES = "1";
  
  /**
   * ETT_LAN shares the value 6 with READY, so compare a value only against constants of the group
   * it came from.
   */
  public static final int ETT_URL = 0;
  public static final int ETT_LAN = 6;
  
  /**
   * Codes 100 to 108 form one block; each operation has a success code followed by its failure
   * code one higher, for example PAUSE_TASK_SUCCESS 104 and PAUSE_TASK_FAILED 105.
   */
  public static final int ADD_TASK_SUCCESS                = 100;
  public static final int ADD_TASK_FAILED                 = 101;
  public static final int GET_TASKINFO_SUCCESS            = 102;
  public static final int GET_TASKINFO_FAILED             = 103;
  public static final int PAUSE_TASK_SUCCESS              = 104;
  public static final int PAUSE_TASK_FAILED               = 105;
  public static final int RESUME_TASK_SUCCESS             = 106;
  public static final int RESUME_TASK_FAILED              = 107;
  public static final int TASK_STATE_CHANGED_NOTIFY       = 108;
  
  /**
   * These count downward from 11 to 7, with READY at 6 just below them.
   */
  public static final int ACCELERATE_TASK                 = 11; 
  public static final int ACCELERATE_FAILED               = 10;   
  public static final int ACCELERATE_SUCCESS              = 9;
  public static final int DELETE_TASK_FAILED              = 8;
  public static final int DELETE_TASK                     = 7;
  
  public static final int READY                           = 6;        
  
  /**
   * Both sit well above every other accelerate constant here, so they stay distinct from
   * ACCELERATE_TASK and its results.
   */
  public static final int ACCELERATED                   = 2001;  // 自动加速成功(连续加速)
  public static final int ACCELERATING                  = 2000;  // 自动加速中 (连续加速)
  
  /**
   * Values from 10000 up do not overlap the 100-range result codes, so both sets can be handled in
   * one switch.
   */
  public static final int UPDATE_ALL_TASK               = 10000; // 更新任务列表
  public static final int UPDATE_SINGLE_TASK            = 10001; // 更新单个任务的信息
  public static final int REDOWNLOAD_LX_TASK            = 10002; // 完成离线的任务需要重新加载为磁盘任务
  public static final int UPDATE_ALL_OFFLINE_TASK       = 10003; // 更新全部离线任务
  public static final int UPDATE_ALL_OFFLINE_FAIL       = 10004; // 更新全部离线任务失败
  public static final int DELAY_OFFLINE_RET             = 10005; // 延迟检测离线结果
  public static final int UPDATE_BT_TASKINFO            = 10006; // 更新bt任务信息

  /**
   * Error codes; two separate values, 112 and 3173, both mean too little space, so code checking
   * for lack of space needs to handle both.
   */
  public static final int ERROR_DO_NOT_SUPPORT_FILE_BIGGER_THAN_4G = 1928;  // 文件过大不予下载
  public static final int TASK_ALREADY_EXIST            = 102409;// 任务已存在
  public static final int SPACE_NOT_ENOUGH              = 112;   // 空间不足
  public static final int INSUFFICIENT_DISK_SPACE       = 3173;  // 磁盘空间不足
  public static final int EACCES_PERMISSION_DENIED      = 13;    // 无权限(打开文件时的错误)
  public static final int FILE_ALERADY_EXIST            = 102416;// 文件已存在
  public static final int INVALID_TASK_ID               = 102434;// 无效的TaskID

  /**
   * Lists every field except setction and taskFinishTime, with from placed last.
   */
  @Override
  public String toString() {
    return "TaskInfo [isSelected=" + isSelected + ", shakestatus=" + shakestatus + ", mTaskId=" + mTaskId + ", mRowId=" + mRowId + ", mLxTaskId=" + mLxTaskId + ", accelerateStatus="
        + accelerateStatus + ", mTaskState=" + mTaskState + ", mFileName=" + mFileName + ", downloadedSize=" + downloadedSize + ", fileSize=" + fileSize + ", mDownloadSpeed=" + mDownloadSpeed
        + ", mDownloadSpeedFromLX=" + mDownloadSpeedFromLX + ", mIsOperating=" + mIsOperating + ", mUrl=" + mUrl + ", orinUrl=" + orinUrl + ", flage=" + flage + ", cid=" + cid + ", gcid="
        + gcid + ", progress=" + progress + ", cookie=" + cookie + ", isFromLX=" + isFromLX + ", isAccelerated=" + isAccelerated + ", task_type=" + task_type + ", file_suffix=" + file_suffix
        + ", sub_file_num=" + sub_file_num + ", live_time=" + live_time + ", failedCode=" + failedCode + ", isOpenFile=" + isOpenFile + ", mfilePath=" + mfilePath + ", o_gcid=" + o_gcid
        + ", from=" + from + "]";
  }
}
