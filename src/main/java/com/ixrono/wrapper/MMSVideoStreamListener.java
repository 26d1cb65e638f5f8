package com.ixrono.wrapper;

import java.nio.ByteBuffer;

public interface MMSVideoStreamListener {

    /**
     * The decoder has its frame size; buffer receives the decoded frames.
     */
    void onPrepair(ByteBuffer buffer, int width, int height);

    void onStarted();

    void onStoped();

    void onDecoded();
}
