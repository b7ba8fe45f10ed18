/*
 * Update adds a fixed 1.62 eye height to the entity's position and ignores thirdPerson,
 * inverseView and tickProgress.
 */
package net.minecraft;

/** Stand-in for Minecraft's Camera: follows the entity's eyes on update. */
public class class_4184 {
    private class_243 field_18712 = new class_243(0, 0, 0);
    private float pitch;
    private float yaw;

    public void method_19321(class_1922 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickProgress) {
        method_19325(focusedEntity.yaw, focusedEntity.pitch);
        method_19322(focusedEntity.pos.method_1019(new class_243(0, 1.62D, 0)));
    }

    protected void method_19322(class_243 pos) {
        this.field_18712 = pos;
    }

    protected void method_19325(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public class_243 method_19326() {
        return field_18712;
    }

    public float method_19329() {
        return pitch;
    }

    public float method_19330() {
        return yaw;
    }
}
