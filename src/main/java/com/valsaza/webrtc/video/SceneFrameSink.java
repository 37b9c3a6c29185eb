/*
 * The sink a scene attaches to each of its input tracks. kind 1 is a scene input: every frame of
 * input index goes to BlogVideoScene.onSceneFrame, which stores it and, for input 0, composes the
 * output frame.
 */
package com.valsaza.webrtc.video;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

final class SceneFrameSink implements VideoSink {
    private final int index;
    private final int kind;
    private final BlogVideoScene scene;

    SceneFrameSink(int index, int kind, BlogVideoScene scene) {
        this.index = index;
        this.kind = kind;
        this.scene = scene;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (kind == 1) {
            BlogVideoScene.onSceneFrame(scene, index, frame);
        }
    }
}
