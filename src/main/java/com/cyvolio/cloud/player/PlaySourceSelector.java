/*
 * Picks a play source from a list held by reference: by name, by rotation after the current one,
 * or by minimum quality. Quality strings map to levels through qualityToLevel: normal 0, high 1,
 * super 2, anything else -1.
 */
package com.cyvolio.cloud.player;

import com.cyvolio.cloud.model.PlaySourceListSources;

import java.util.ArrayList;

public class PlaySourceSelector {
    private ArrayList<PlaySourceListSources> sources = null;

    public PlaySourceSelector(ArrayList<PlaySourceListSources> sources) {
        this.sources = sources;
    }

    /**
     * Returns the source with this name, or falls back to the first source when no name matches.
     * It returns null only for a null list, a null or empty name, or an empty list.
     */
    public PlaySourceListSources findSource(String name) {
        if (this.sources == null || name == null || "".equals(name)) {
            return null;
        }

        for (int i = 0; i < this.sources.size(); i++) {
            if (this.sources.get(i).source.equals(name)) {
                return this.sources.get(i);
            }
        }

        if (this.sources.size() > 0) {
            return this.sources.get(0);
        }

        return null;
    }

    public PlaySourceListSources nextSource(String curSourceName) {
        if (sources == null || curSourceName == null || "".equals(curSourceName)) {
            return null;
        }

        int i = 0;
        int index = -1;

        for (i = 0; i < sources.size(); ++i) {
            if (sources.get(i).source.equals(curSourceName)) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            // Wraps around: with three sources and the current one at index 2, next is index 0.
            // With a single source, or when the next source has the same name, null is returned.
            int next = (index + 1) % sources.size();
            PlaySourceListSources nextSource = sources.get(next);
            if (nextSource != null && !nextSource.source.equals(curSourceName)) {
                return nextSource;
            }
        }

        return null;
    }

    /**
     * Returns the first source in list order whose level is at least qualityNeed, not the best
     * one.
     */
    public PlaySourceListSources findSourceByQuality(final int qualityNeed) {
        for (int i = 0; i < sources.size(); ++i) {
            if (qualityToLevel(sources.get(i).hd) >= qualityNeed) {
                return sources.get(i);
            }
        }

        return null;
    }

    /**
     * Works like findSourceByQuality but skips sources named sourceName.
     */
    public PlaySourceListSources findOtherSourceByQuality(final String sourceName, final int qualityNeed) {
        for (int i = 0; i < sources.size(); ++i) {
            if (qualityToLevel(sources.get(i).hd) >= qualityNeed) {
                if (sources.get(i).source.equals(sourceName)) {
                    continue;
                } else {
                    return sources.get(i);
                }
            }
        }

        return null;
    }

    public int maxQuality() {
        // Starting at 0 means an empty list, or one with only unknown quality strings, also yields
        // 0.
        int curmax = 0;

        for (int i = 0; i < sources.size(); ++i) {
            int quality = qualityToLevel(sources.get(i).hd);
            if (quality > curmax) {
                curmax = quality;
            }
        }

        return curmax;
    }

    public int qualityToLevel(String qualityStr) {
        return qualityStr.equals("normal") ? 0
            : (qualityStr.equals("high") ? 1
            : (qualityStr.equals("super") ? 2
            : -1));
    }
}
