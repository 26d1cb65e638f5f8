/*
 * Operations of a view that shows an MMSVideoRender source, with full-screen sizing and a stream
 * listener.
 */
package com.ixrono.wrapper;

public interface VideoViewInterface {

    void setVideoViewListener(MMSVideoStreamListener listener);

    void setFullScreenRequired(boolean required);

    void setVideoStream(MMSVideoRender videoStream);

    MMSVideoRender getVideoStream();

    boolean isCreated();
}
