/*
 * Describes one user video task and passes it between components as a Parcelable; selected is list
 * state that is not parceled.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserTask implements Parcelable {
    public String fileName;
    public String cid;
    public String gcid;
    public long fileSize;
    public int taskType;
    public String videoShortcut;
    public long duration;
    public long shareTime;
    public int playCount;
    
    public boolean selected = false;
    public int index;
    
    /**
     * Labels follow the underscore names rather than the field names, for example task_type for
     * taskType.
     */
    @Override
    public String toString() {
        return "UserTask [mFileName=" + fileName + ", cid=" + cid + ", gcid="
                + gcid + ", fileSize=" + fileSize + ", task_type=" + taskType
                + ", video_shortcut=" + videoShortcut + ", duration="
                + duration + ", share_time=" + shareTime + ", index=" + index
                + ", is_select=" + selected 
                + "playCount" + playCount+ "]";
    }

    public UserTask() {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value. selected is not read, so a copy made from a parcel arrives with it false.
     */
    private UserTask(Parcel in) {
        fileName = in.readString();
        cid = in.readString();
        gcid = in.readString();
        fileSize = in.readLong();
        taskType = in.readInt();
        videoShortcut = in.readString();
        duration = in.readLong();
        shareTime = in.readLong();
        index = in.readInt();
        playCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(cid);
        dest.writeString(gcid);
        dest.writeLong(fileSize);
        dest.writeInt(taskType);
        dest.writeString(videoShortcut);
        dest.writeLong(duration);
        dest.writeLong(shareTime);
        dest.writeInt(index);
        dest.writeInt(playCount);
    }
    
    /**
     * The private Parcel constructor is reached only through this creator.
     */
    public static final Creator<UserTask> CREATOR = new Creator<UserTask>() {

        @Override
        public UserTask createFromParcel(Parcel source) {
            return new UserTask(source);
        }

        @Override
        public UserTask[] newArray(int size) {
            return new UserTask[size];
        }
    };
}
