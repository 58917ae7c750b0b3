// Stand-in for org.webrtc.RendererCommon (WebRTC native stack), for running under Robolectric.
package org.webrtc;

import android.graphics.Point;
import android.view.View;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    public static class VideoLayoutMeasure {
        private ScalingType scalingType = ScalingType.SCALE_ASPECT_BALANCED;

        public void setScalingType(ScalingType scalingType) {
            this.scalingType = scalingType;
        }

        /**
         * The view size for a frame inside the measure specs: the whole space for FILL, else the
         * largest size of the frame's aspect within it; an EXACTLY spec keeps its size.
         */
        public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
            int maxWidth = View.getDefaultSize(Integer.MAX_VALUE, widthSpec);
            int maxHeight = View.getDefaultSize(Integer.MAX_VALUE, heightSpec);
            Point size = new Point(maxWidth, maxHeight);
            if (frameWidth > 0 && frameHeight > 0 && scalingType != ScalingType.SCALE_ASPECT_FILL) {
                float aspect = frameWidth / (float) frameHeight;
                size.x = Math.min(maxWidth, Math.round(maxHeight * aspect));
                size.y = Math.min(maxHeight, Math.round(maxWidth / aspect));
            }
            if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY) {
                size.x = maxWidth;
            }
            if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) {
                size.y = maxHeight;
            }
            return size;
        }
    }
}
