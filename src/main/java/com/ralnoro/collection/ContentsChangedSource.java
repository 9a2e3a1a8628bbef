package com.ralnoro.collection;

/**
 * A source whose contents can change, and that tells its listeners when they do.
 */
public interface ContentsChangedSource {

    /**
     * The listener is told each time the source's contents change.
     */
    void addContentsChangedListener(ContentsChangedListener listener);

    void removeContentsChangedListener(ContentsChangedListener listener);
}
