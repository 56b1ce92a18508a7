/*
 * Holds one page of playing history: a total count, the current page number and the entries on
 * that page. Each PlayingHistory extends InfoListNode so it can go where list nodes are expected.
 * It declares its own title, playingTime, totalTime and movieId fields, which hide the inherited
 * ones. The overridden getters and setters use the new fields, while code that reads the inherited
 * fields directly, including the inherited Parcel methods, sees the parent's copies. Equality and
 * hashing follow movieId.
 */
package com.cyvolio.cloud.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PlayingHistoryList {
    public int totalCount;
    public int currentPage;
    public ArrayList<PlayingHistory> playingHistories;

    public static class PlayingHistory extends InfoListNode implements Serializable {
        public long playedTime;
        public String movieId;
        public String hdLevel;
        public String playingTime;
        public String totalTime;
        public int episodeCount;
        public long modifiedTime;
        public String title;
        public String source;
        public String posterUrl;

        public PlayingHistory() {
        }

        /**
         * Also copies posterUrl into the inherited poster and the site argument into the inherited
         * site, and sets available to 1. modifiedTime goes only to the subclass field, so the
         * inherited modified_time stays 0, and source is left null.
         */
        public PlayingHistory(long playedTime, String movieId, String hdLevel, String title, String playingTime,
                String totalTime, int episodeCount, long modifiedTime, String site, String posterUrl) {
            this.playedTime = playedTime;
            this.movieId = movieId;
            this.title = title;
            this.hdLevel = hdLevel;
            this.playingTime = playingTime;
            this.totalTime = totalTime;
            this.episodeCount = episodeCount;
            this.modifiedTime = modifiedTime;
            this.site = site;
            this.posterUrl = posterUrl;
            this.poster = posterUrl;
            this.available = 1;
        }

        /**
         * Joins fields with "/". Example: movieId m1, hdLevel hd, playingTime 10, totalTime 100,
         * title T, playedTime 5, episodeCount 2 and modifiedTime 9 give "m1/hd/10/100/T/5/2/9".
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(movieId).append("/").append(hdLevel).append("/").append(playingTime) //
                    .append("/").append(totalTime).append("/").append(title) //
                    .append("/").append(playedTime).append("/").append(episodeCount) //
                    .append("/").append(modifiedTime);

            return builder.toString();
        }

        /**
         * Returns the subclass movieId, so getMovieid and the inherited movieid field can hold
         * different values.
         */
        @Override
        public String getMovieid() {
            return movieId;
        }

        @Override
        public void setMovieid(String movieid) {
            this.movieId = movieid;
        }

        public void setHdLevel(String hdLevel) {
            this.hdLevel = hdLevel;
        }

        @Override
        public String getPlayingTime() {
            return playingTime;
        }

        @Override
        public void setPlayingTime(String playingTime) {
            this.playingTime = playingTime;
        }

        @Override
        public String getTotalTime() {
            return totalTime;
        }

        @Override
        public void setTotalTime(String totalTime) {
            this.totalTime = totalTime;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        public long getModifiedTime() {
            return modifiedTime;
        }

        public void setModifiedTime(long modifiedTime) {
            this.modifiedTime = modifiedTime;
        }

        public String getPosterUrl() {
            return posterUrl;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        /**
         * Two entries are equal if they are the same object or their non-null movieIds match, and
         * hashCode is derived from movieId when it is set.
         */
        @Override
        public boolean equals(Object o) {
            // Only another PlayingHistory can be equal. An entry whose movieId is null equals only
            // itself.
            boolean b = false;
            if (o != null && o instanceof PlayingHistory) {
                PlayingHistory temp = (PlayingHistory) o;
                if (this == temp) {
                    return true;
                }
                if (temp.movieId != null && temp.movieId.equals(movieId)) {
                    b = true;
                }
            }
            return b;
        }

        @Override
        public int hashCode() {
            // Agrees with equals: entries with the same movieId get the same hash, and a null id
            // falls back to the identity hash.
            return movieId != null ? movieId.hashCode() : super.hashCode();
        }
    }
}
