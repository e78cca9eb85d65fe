// Stand-in for the mobile ads SDK (not served by any registry): video options of a native ad. The test
// ads carry no video, so the options change nothing.
package com.google.android.gms.ads;

public class VideoOptions {

    public static class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
