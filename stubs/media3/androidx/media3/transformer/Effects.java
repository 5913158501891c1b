// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.transformer;

import androidx.media3.common.Effect;
import androidx.media3.common.audio.AudioProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Effects {
    static final Effects EMPTY = new Effects(Collections.emptyList(), Collections.emptyList());
    public final List<AudioProcessor> audioProcessors;
    public final List<Effect> videoEffects;

    public Effects(List<AudioProcessor> audioProcessors, List<Effect> videoEffects) {
        this.audioProcessors = new ArrayList<>(audioProcessors);
        this.videoEffects = new ArrayList<>(videoEffects);
    }
}
