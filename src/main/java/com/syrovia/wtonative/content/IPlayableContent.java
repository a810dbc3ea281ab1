package com.syrovia.wtonative.content;

import com.syrovia.wtonative.content.delegates.IPlayable;

/**
 * Content that plays media through a play delegate.
 */
public interface IPlayableContent {

    IPlayable getPlayDelegate();
}
