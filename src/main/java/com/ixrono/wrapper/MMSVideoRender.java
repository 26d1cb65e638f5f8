package com.ixrono.wrapper;

/**
 * A video source that a video view can show: MMSVideoPreview and its streams.
 */
public interface MMSVideoRender {
}
