// Stand-in for the player animation library's player model accessor: the animation that poses the
// model, set by the library and cleared by whoever wants the model's own pose (null).
package com.zigythebird.playeranim.accessors;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;

public interface IMutableModel {
    void playerAnimLib$setAnimation(IAnimation animation);
}
