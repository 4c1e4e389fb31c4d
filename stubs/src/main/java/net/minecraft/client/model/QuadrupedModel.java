// Stand-in for the game's four-legged model: its head, body and four legs (nothing here builds one).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class QuadrupedModel<S> {
    protected ModelPart head;
    protected ModelPart body;
    protected ModelPart rightHindLeg;
    protected ModelPart leftHindLeg;
    protected ModelPart rightFrontLeg;
    protected ModelPart leftFrontLeg;
}
