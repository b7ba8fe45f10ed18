/*
 * Lets the player switch the camera to a fixed view facing a video screen and back. tick records
 * which screen the player looks at or, while fullscreen, looks the target up again and leaves
 * fullscreen if it is gone or disabled. renderHud draws a prompt box in the top-right corner and
 * stores its bounds, which handleMouseButton checks before toggling. Entering fullscreen saves the
 * current camera pose and a target pose in front of the screen, and applyCamera eases between them
 * over ANIMATION_MILLIS. All of this lives on one shared instance, and tick clears it until
 * initialize has supplied a manager.
 */
package com.ixvelin.video.runtime;

import com.ixvelin.video.mixin.CameraAccessor;
import com.ixvelin.video.mixin.InGameHudAccessor;
import com.ixvelin.video.model.VideoScreenDefinition;
import com.ixvelin.video.render.VideoScreenGeometry;

import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_9779;

import org.joml.Matrix3x2fStack;
import org.joml.Vector3f;

public final class VideoFullscreenViewController {
    public static final VideoFullscreenViewController INSTANCE = new VideoFullscreenViewController();

    /**
     * Distance from the screen center to the fullscreen camera, used together with the screen
     * normal.
     */
    private static final double VIEW_DISTANCE = 9.0;
    /**
     * Length of the enter animation; after it, currentPose returns targetPose unchanged.
     */
    private static final long ANIMATION_MILLIS = 650;
    /**
     * Prompt layout in HUD units: the box sits PROMPT_MARGIN from the top and right edges and is
     * the text width plus twice PROMPT_PADDING_X wide.
     */
    private static final int PROMPT_MARGIN = 12;
    private static final int PROMPT_PADDING_X = 9;
    private static final int PROMPT_PADDING_Y = 5;
    private static final int PROMPT_HEIGHT = 20;
    private static final int PROMPT_BACKGROUND = 0xB0000000;
    private static final int PROMPT_BORDER = 0x80FFFFFF;
    private static final int PROMPT_TEXT = 0xFFFFFFFF;

    private VideoScreenManager manager;
    /**
     * While fullscreen this mirrors fullscreenTarget; otherwise it is the screen found by
     * screenLookedAt, and null hides the prompt.
     */
    private VideoScreenDefinition lookedAt;
    private VideoScreenDefinition fullscreenTarget;
    /**
     * Non-null only during the enter animation; currentPose sets it to null once progress reaches
     * 1, after which the target pose is used directly.
     */
    private CameraPose animationStartPose;
    private CameraPose targetPose;
    private long animationStartMillis;
    /**
     * Rewritten on every HUD frame; while promptVisible is false, handleMouseButton ignores
     * clicks.
     */
    private Bounds promptBounds = Bounds.EMPTY;
    private boolean promptVisible;

    private VideoFullscreenViewController() {
    }

    public void initialize(VideoScreenManager manager) {
        this.manager = manager;
        HudRenderCallback.EVENT.register(this::renderHud);
    }

    public void tick(class_310 client) {
        // Any missing piece, including a manager not yet set by initialize, drops both the
        // looked-at screen and fullscreen.
        if (client == null || client.field_1724 == null || client.field_1687 == null || manager == null) {
            clearViewState();
            return;
        }

        if (isFullscreen()) {
            // This lookup may end fullscreen, so the check below keeps poseFor from running on a
            // null target.
            refreshFullscreenTarget();
            if (!isFullscreen()) {
                return;
            }
            // Recomputed each tick, so a moved target updates the camera; during the animation
            // currentPose eases toward the new pose.
            targetPose = poseFor(fullscreenTarget);
            lookedAt = fullscreenTarget;
            return;
        }

        lookedAt = manager.screenLookedAt(client).orElse(null);
    }

    /**
     * Unlike clearViewState, also hides the prompt and empties its bounds until the next HUD frame
     * draws it again.
     */
    public void clear() {
        clearViewState();
        promptBounds = Bounds.EMPTY;
        promptVisible = false;
    }

    public Optional<UUID> fullscreenTargetId() {
        return fullscreenTarget == null ? Optional.empty() : Optional.of(fullscreenTarget.id());
    }

    public boolean isFullscreenActive() {
        return isFullscreen();
    }

    /**
     * Returns the option value clamped to 30 through 110, or 70 when options are missing, the
     * value is not a Number, or reading it throws. Example: 120 gives 110 and 20 gives 30.
     */
    public float fullscreenFovDegrees(class_310 client) {
        if (client == null || client.field_1690 == null) {
            return 70.0F;
        }
        try {
            Object value = client.field_1690.method_41808().method_41753();
            if (!(value instanceof Number number)) {
                return 70.0F;
            }
            return (float) Math.max(30.0D, Math.min(110.0D, number.doubleValue()));
        } catch (Exception e) {
            return 70.0F;
        }
    }

    public boolean handleMouseButton(int button, int action) {
        // Only button 0 with action 1 counts, and only if the prompt was drawn on the last HUD
        // frame.
        if (button != 0 || action != 1 || !promptVisible) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null) {
            return false;
        }
        // When field_1755 is set the click must land inside the prompt bounds; when it is null any
        // qualifying click toggles, wherever the cursor is.
        if (client.field_1755 != null && !isMouseInsidePrompt(client)) {
            return false;
        }
        toggle(client);
        return true;
    }

    public boolean handleKey(int key, int action) {
        // Only key 256 with action 1 while fullscreen is handled; the keyboard can leave
        // fullscreen but never enter it.
        if (!isFullscreen() || key != 256 || action != 1) {
            return false;
        }
        class_310 client = class_310.method_1551();
        // When field_1755 is set the key is reported unhandled and fullscreen stays on.
        if (client != null && client.field_1755 != null) {
            return false;
        }
        exitFullscreen();
        return true;
    }

    public void applyCamera(class_4184 camera) {
        if (!isFullscreen() || camera == null || targetPose == null) {
            return;
        }
        // The pose comes from currentPose, so calls within ANIMATION_MILLIS of entering get an
        // interpolated position and rotation.
        CameraPose pose = currentPose();
        CameraAccessor accessor = (CameraAccessor) camera;
        accessor.lusomod$setPos(pose.position());
        accessor.lusomod$setRotation(pose.yaw(), pose.pitch());
    }

    private void toggle(class_310 client) {
        if (isFullscreen()) {
            exitFullscreen();
            return;
        }
        enterFullscreen(client);
    }

    private void enterFullscreen(class_310 client) {
        // With no looked-at screen nothing changes, yet handleMouseButton still returns true for
        // the click.
        if (client == null || lookedAt == null) {
            return;
        }
        class_4184 camera = client.field_1773.method_19418();
        fullscreenTarget = lookedAt;
        // Taken from the camera before applyCamera starts overriding it, so the animation begins
        // at the player's own view.
        animationStartPose = new CameraPose(
            ((CameraAccessor) camera).lusomod$getPos(),
            camera.method_19330(),
            camera.method_19329()
        );
        targetPose = poseFor(fullscreenTarget);
        // Wall-clock milliseconds, so the animation length does not depend on tick or frame rate.
        animationStartMillis = System.currentTimeMillis();
    }

    private void exitFullscreen() {
        // Leaving is immediate: no reverse animation runs, and applyCamera stops overriding the
        // camera at once.
        fullscreenTarget = null;
        animationStartPose = null;
        targetPose = null;
        animationStartMillis = 0;
    }

    private void clearViewState() {
        lookedAt = null;
        exitFullscreen();
    }

    private boolean isFullscreen() {
        return fullscreenTarget != null;
    }

    private void refreshFullscreenTarget() {
        if (manager == null || fullscreenTarget == null) {
            exitFullscreen();
            return;
        }
        // Looking the target up again by id picks up edits made through the provider; a missing or
        // disabled screen ends fullscreen.
        fullscreenTarget = manager.activeProvider()
            .findById(fullscreenTarget.id())
            .filter(VideoScreenDefinition::enabled)
            .orElse(null);
        if (fullscreenTarget == null) {
            exitFullscreen();
        }
    }

    private CameraPose currentPose() {
        if (animationStartPose == null) {
            return targetPose;
        }
        // Example: 325 ms after entering, progress is 0.5, ease gives 0.5, and the camera is
        // halfway between the two poses.
        double progress = (System.currentTimeMillis() - animationStartMillis) / (double) ANIMATION_MILLIS;
        if (progress >= 1.0D) {
            animationStartPose = null;
            return targetPose;
        }
        double eased = ease(progress);
        class_243 start = animationStartPose.position();
        class_243 target = targetPose.position();
        class_243 position = new class_243(
            lerp(start.field_1352, target.field_1352, eased),
            lerp(start.field_1351, target.field_1351, eased),
            lerp(start.field_1350, target.field_1350, eased)
        );
        // Yaw turns the short way: from 170 to -170 the raw difference is -340, wrapped to 20, so
        // the camera turns 20 degrees and ends at 190, the same heading as -170. Pitch is
        // interpolated directly.
        float yaw = (float) (animationStartPose.yaw() + wrapDegrees(targetPose.yaw() - animationStartPose.yaw()) * eased);
        float pitch = (float) lerp(animationStartPose.pitch(), targetPose.pitch(), eased);
        return new CameraPose(position, yaw, pitch);
    }

    private CameraPose poseFor(VideoScreenDefinition definition) {
        class_243 center = VideoScreenGeometry.center(definition);
        Vector3f normalVector = VideoScreenGeometry.basis(definition).normal();
        class_243 normal = new class_243(normalVector.x(), normalVector.y(), normalVector.z());
        class_243 position = center.method_1020(normal.method_1021(VIEW_DISTANCE));
        class_243 lookDirection = center.method_1020(position).method_1029();
        double horizontal = Math.sqrt(lookDirection.field_1352 * lookDirection.field_1352 + lookDirection.field_1350 * lookDirection.field_1350);
        // Yaw is atan2 of the direction's field_1350 and field_1352 components minus 90, and pitch
        // is the negated angle of field_1351 against the horizontal length. Example: direction (0,
        // 0, 1) gives yaw 0 and pitch 0, and (1, 0, 0) gives yaw -90.
        float yaw = (float) (Math.toDegrees(Math.atan2(lookDirection.field_1350, lookDirection.field_1352)) - 90.0D);
        float pitch = (float) -Math.toDegrees(Math.atan2(lookDirection.field_1351, horizontal));
        return new CameraPose(position, yaw, pitch);
    }

    private void renderHud(class_332 context, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        // Hidden when field_1842 is set or when there is neither fullscreen nor a looked-at
        // screen; resetting the bounds here keeps a stale box from taking clicks.
        if (client == null || client.field_1690.field_1842 || (!isFullscreen() && lookedAt == null)) {
            promptVisible = false;
            promptBounds = Bounds.EMPTY;
            return;
        }

        renderTitleAndSubtitle(context, client);
        String label = isFullscreen() ? "Sair do ecra completo" : "Ver ecra completo";
        int textWidth = client.field_1772.method_1727(label);
        int width = textWidth + PROMPT_PADDING_X * 2;
        int height = PROMPT_HEIGHT;
        // Right-aligned: with a HUD width of 400 and text 80 wide, the box is 98 wide and starts
        // at x = 290.
        int x = context.method_51421() - width - PROMPT_MARGIN;
        int y = PROMPT_MARGIN;
        promptBounds = new Bounds(x, y, width, height);
        promptVisible = true;

        // The fill is drawn first, then four strips one unit thick along the top, bottom, left and
        // right edges on top of it.
        context.method_25294(x, y, x + width, y + height, PROMPT_BACKGROUND);
        context.method_25294(x, y, x + width, y + 1, PROMPT_BORDER);
        context.method_25294(x, y + height - 1, x + width, y + height, PROMPT_BORDER);
        context.method_25294(x, y, x + 1, y + height, PROMPT_BORDER);
        context.method_25294(x + width - 1, y, x + width, y + height, PROMPT_BORDER);
        context.method_27535(client.field_1772, class_2561.method_43470(label), x + PROMPT_PADDING_X, y + PROMPT_PADDING_Y, PROMPT_TEXT);
    }

    private void renderTitleAndSubtitle(class_332 context, class_310 client) {
        // The HUD's current title and subtitle, read through the accessor, are redrawn here only
        // while fullscreen.
        if (!isFullscreen() || client.field_1705 == null) {
            return;
        }
        InGameHudAccessor hud = (InGameHudAccessor) client.field_1705;
        int remainingTicks = hud.lusomod$getTitleRemainTicks();
        class_2561 title = hud.lusomod$getTitle();
        class_2561 subtitle = hud.lusomod$getSubtitle();
        if (remainingTicks <= 0 || (title == null && subtitle == null)) {
            return;
        }

        int alpha = titleAlpha(
            remainingTicks,
            hud.lusomod$getTitleFadeInTicks(),
            hud.lusomod$getTitleStayTicks(),
            hud.lusomod$getTitleFadeOutTicks()
        );
        // Alphas of 3 or less skip drawing entirely.
        if (alpha <= 3) {
            return;
        }

        // Alpha goes in the top byte over white text.
        int color = (alpha << 24) | 0x00FFFFFF;
        int width = context.method_51421();
        int height = context.method_51443();
        Matrix3x2fStack matrices = context.method_51448();
        matrices.pushMatrix();
        // Translating to the center before scaling makes the offsets scale too: the title is drawn
        // 40 units above center and the subtitle 10 below.
        matrices.translate(width / 2.0F, height / 2.0F);
        if (title != null) {
            matrices.pushMatrix();
            matrices.scale(4.0F, 4.0F);
            context.method_27534(client.field_1772, title, 0, -10, color);
            matrices.popMatrix();
        }
        if (subtitle != null) {
            matrices.pushMatrix();
            matrices.scale(2.0F, 2.0F);
            context.method_27534(client.field_1772, subtitle, 0, 5, color);
            matrices.popMatrix();
        }
        matrices.popMatrix();
    }

    /**
     * Fades in while more than stay plus fade-out ticks remain, fades out within the last
     * fadeOutTicks, and is full otherwise. Example: fade-in 10, stay 70, fade-out 20 and 95
     * remaining gives (100 - 95) / 10 = 0.5, so 127; 10 remaining gives 10 / 20 = 0.5, so 127 too.
     */
    private static int titleAlpha(int remainingTicks, int fadeInTicks, int stayTicks, int fadeOutTicks) {
        int totalTicks = fadeInTicks + stayTicks + fadeOutTicks;
        float alpha = 1.0F;
        // Math.max keeps a zero fade-in from dividing by zero, and the totalTicks check skips
        // fade-in when all three lengths sum to zero.
        if (totalTicks > 0 && remainingTicks > stayTicks + fadeOutTicks) {
            alpha = (float) (totalTicks - remainingTicks) / Math.max(1, fadeInTicks);
        } else if (fadeOutTicks > 0 && remainingTicks <= fadeOutTicks) {
            alpha = (float) remainingTicks / fadeOutTicks;
        }
        // Clamps both the ratio and the byte, so odd tick counts never give an alpha outside 0 to
        // 255.
        alpha = Math.max(0.0F, Math.min(1.0F, alpha));
        return Math.max(0, Math.min(255, (int) (alpha * 255.0F)));
    }

    private boolean isMouseInsidePrompt(class_310 client) {
        double mouseX = client.field_1729.method_68879(client.method_22683());
        double mouseY = client.field_1729.method_68883(client.method_22683());
        return promptBounds.contains(mouseX, mouseY);
    }

    private static double ease(double progress) {
        double clamped = Math.max(0.0D, Math.min(1.0D, progress));
        // Computes 3p² - 2p³ on the clamped progress, which starts and ends with zero slope; 0.25
        // maps to 0.15625.
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    private static double lerp(double start, double target, double progress) {
        return start + (target - start) * progress;
    }

    private static double wrapDegrees(double value) {
        // Java's % keeps the sign of the dividend, so both checks are needed to reach [-180, 180).
        // Example: 540 becomes 180, then -180.
        double wrapped = value % 360.0D;
        if (wrapped >= 180.0D) {
            wrapped -= 360.0D;
        }
        if (wrapped < -180.0D) {
            wrapped += 360.0D;
        }
        return wrapped;
    }

    private record CameraPose(class_243 position, float yaw, float pitch) {
    }

    private record Bounds(int x, int y, int width, int height) {
        private static final Bounds EMPTY = new Bounds(0, 0, 0, 0);

        boolean contains(double pointX, double pointY) {
            // Edges are inclusive on every side, so a point at x + width still counts; EMPTY
            // contains only the point (0, 0).
            return pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height;
        }
    }
}
