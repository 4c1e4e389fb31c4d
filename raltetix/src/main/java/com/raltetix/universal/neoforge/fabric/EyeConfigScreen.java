/*
 * Lets the player mark two rectangles, sclera and pupil, on an enlarged 8x8 grid of their skin's
 * face, along with an on/off flag. The fields start from RalteTixClientConfig's current values. A
 * left click picks a cell, and dragging stretches the rectangle between that anchor cell and the
 * cell under the cursor. Each change writes all three values back through setEyes. Drawing and
 * hit-testing share the same layout helpers, so the grid drawn on screen and the cells found under
 * the mouse stay aligned; below 590 pixels of width the panel stacks under the face instead of
 * beside it.
 */
package com.raltetix.universal.neoforge.fabric;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/// Full-face editor. This screen controls RalteTix's rendered eye texture; it does not change the
/// player's skin asset shared by every mod.
public final class EyeConfigScreen extends Screen {
    /**
     * Decides which region a click or drag rewrites; only the second button changes it.
     */
    private enum Selection { SCLERA, PUPIL }

    private final Screen parent;
    private boolean enabled = RalteTixClientConfig.eyesEnabled();
    private RalteTixClientConfig.EyeRegion sclera = RalteTixClientConfig.sclera();
    private RalteTixClientConfig.EyeRegion pupil = RalteTixClientConfig.pupil();
    private Selection selection = Selection.SCLERA;
    /**
     * Anchor cell of the current drag, or -1 when no drag is in progress; mouseDragged only
     * extends a region while dragX is non-negative, so a drag that starts outside the grid changes
     * nothing.
     */
    private int dragX = -1;
    private int dragY = -1;

    public EyeConfigScreen(Screen parent) {
        super(Component.translatable("config.vivid_move.eyes.editor"));
        this.parent = parent;
        RalteTixClientConfig.markEyeEditorOpened();
    }

    @Override
    protected void init() {
        int panelX = panelX();
        int panelY = panelY();
        // Toggling persists at once rather than waiting for the screen to close.
        addRenderableWidget(Button.builder(enabledText(), button -> {
            enabled = !enabled;
            button.setMessage(enabledText());
            persist();
        }).bounds(panelX, panelY, 150, 20).build());
        addRenderableWidget(Button.builder(selectionText(), button -> {
            // Switching the selection is not persisted, because no stored value changes.
            selection = selection == Selection.SCLERA ? Selection.PUPIL : Selection.SCLERA;
            button.setMessage(selectionText());
        }).bounds(panelX, panelY + 28, 150, 20).build());
        // The Done button sits below the panel but is clamped to 26 pixels above the bottom edge,
        // so it stays visible on short windows.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(panelX, Math.min(height - 26, panelY + 108), 150, 20).build());
    }

    private Component enabledText() {
        return Component.translatable(enabled
                ? "config.vivid_move.eyes.on" : "config.vivid_move.eyes.off");
    }

    private Component selectionText() {
        return Component.translatable(selection == Selection.SCLERA
                ? "config.vivid_move.eyes.select_sclera"
                : "config.vivid_move.eyes.select_pupil");
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   float partialTick) {
        // The opaque backdrop is drawn before super so the widgets appear on top of it.
        graphics.fill(0, 0, width, height, 0xFF101014);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 18, 0xFFFFFFFF);
        int faceSize = faceSize();
        // faceSize is always a multiple of 8, so cells divide it exactly; for example, 256 gives
        // 32-pixel cells.
        int cell = faceSize / 8;
        int faceX = faceX();
        int faceY = faceY();
        if (minecraft.player != null) {
            Identifier skin = minecraft.player.getSkin().body().texturePath();
            // With sampled pixels, each of the 64 face texels fills one cell, read in row-major
            // order at index py*8+px; without them, the skin texture is blitted into the same
            // square.
            int[] pixels = SkinPixelSampler.face(skin);
            if (pixels != null) {
                for (int py = 0; py < 8; py++) {
                    for (int px = 0; px < 8; px++) {
                        graphics.fill(faceX + px * cell, faceY + py * cell,
                                faceX + (px + 1) * cell, faceY + (py + 1) * cell,
                                pixels[py * 8 + px]);
                    }
                }
            } else {
                graphics.blit(skin, faceX, faceY, faceSize, faceSize, 0.125f, 0.125f, 0.25f, 0.25f);
            }
        } else {
            // Without a player, only a grey square is drawn.
            graphics.fill(faceX, faceY, faceX + faceSize, faceY + faceSize, 0xFF303030);
        }
        // i runs to 8 inclusive, so nine lines per axis bound the eight cells, outer edges
        // included.
        for (int i = 0; i <= 8; i++) {
            graphics.fill(faceX + i * cell, faceY, faceX + i * cell + 1, faceY + faceSize,
                    0x88FFFFFF);
            graphics.fill(faceX, faceY + i * cell, faceX + faceSize, faceY + i * cell + 1,
                    0x88FFFFFF);
        }
        // The pupil is outlined second, so its frame covers the sclera's where they overlap.
        outline(graphics, faceX, faceY, cell, sclera, 0xFF55FFFF);
        outline(graphics, faceX, faceY, cell, pupil, 0xFFFF55FF);
        int textX = panelX();
        int textY = panelY() + 62;
        graphics.textWithWordWrap(font, Component.translatable("config.vivid_move.eyes.sclera_hint"),
                textX, textY, 150, 0xFF55FFFF);
        graphics.textWithWordWrap(font, Component.translatable("config.vivid_move.eyes.pupil_hint"),
                textX, textY + 18, 150, 0xFFFF55FF);
        graphics.textWithWordWrap(font, Component.translatable("config.vivid_move.eyes.drag_hint"),
                textX, textY + 38, 150, 0xFFB0B0B0);
    }

    /**
     * Draws a 3-pixel frame inside the cells the region spans; for example, x=2 and width=2 with
     * 32-pixel cells covers faceX+64 to faceX+128.
     */
    private static void outline(GuiGraphicsExtractor graphics, int faceX, int faceY, int cell,
                                RalteTixClientConfig.EyeRegion region, int color) {
        int x1 = faceX + region.x() * cell;
        int y1 = faceY + region.y() * cell;
        int x2 = x1 + region.width() * cell;
        int y2 = y1 + region.height() * cell;
        graphics.fill(x1, y1, x2, y1 + 3, color);
        graphics.fill(x1, y2 - 3, x2, y2, color);
        graphics.fill(x1, y1, x1 + 3, y2, color);
        graphics.fill(x2 - 3, y1, x2, y2, color);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 0 on a grid cell starts a drag, and it immediately sets a 1x1 region at that
        // cell.
        int[] cell = cellAt(event.x(), event.y());
        if (event.button() == 0 && cell != null) {
            dragX = cell[0];
            dragY = cell[1];
            setRegion(dragX, dragY, dragX, dragY);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        int[] cell = cellAt(event.x(), event.y());
        // Positions outside the grid are ignored, so the region keeps its last in-grid extent
        // while the cursor is outside.
        if (event.button() == 0 && dragX >= 0 && cell != null) {
            setRegion(dragX, dragY, cell[0], cell[1]);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // A release of any button ends the drag.
        dragX = dragY = -1;
        return super.mouseReleased(event);
    }

    private int[] cellAt(double mouseX, double mouseY) {
        int x = faceX(); int y = faceY(); int size = faceSize(); int cell = size / 8;
        if (mouseX < x || mouseY < y || mouseX >= x + size || mouseY >= y + size) return null;
        // The bounds check above keeps the offset below 8*cell, so integer division yields indices
        // 0 to 7.
        return new int[]{ (int) (mouseX - x) / cell, (int) (mouseY - y) / cell };
    }

    private boolean compact() { return width < 590; }
    private int faceSize() {
        // The compact layout reserves 202 pixels of height for the panel below the face; the wide
        // layout reserves 220 pixels of width for the panel beside it.
        int available = compact() ? Math.min(width - 24, height - 202) : Math.min(width - 220, height - 58);
        // The size is capped at 256, rounded down to a multiple of 8, and never drops below 64;
        // for example, 300 gives 256, 203 gives 200 and 40 gives 64.
        return Math.max(64, Math.min(256, available) / 8 * 8);
    }
    private int faceX() {
        // The wide layout shifts the face 80 pixels left of centre to make room for the panel, but
        // keeps at least a 12-pixel margin.
        return compact() ? (width - faceSize()) / 2 : Math.max(12, width / 2 - faceSize() / 2 - 80);
    }
    private int faceY() { return compact() ? 32 : Math.max(30, (height - faceSize()) / 2); }
    private int panelX() { return compact() ? (width - 150) / 2 : faceX() + faceSize() + 18; }
    private int panelY() { return compact() ? faceY() + faceSize() + 8 : Math.max(32, height / 2 - 78); }

    private void setRegion(int ax, int ay, int bx, int by) {
        // Turns two corner cells into a top-left corner plus an inclusive size, so dragging in any
        // direction works; for example, anchor (5,3) to (2,4) gives x=2, y=3, width 4, height 2.
        RalteTixClientConfig.EyeRegion region = new RalteTixClientConfig.EyeRegion(
                Math.min(ax, bx), Math.min(ay, by),
                Math.abs(ax - bx) + 1, Math.abs(ay - by) + 1);
        if (selection == Selection.SCLERA) sclera = region; else pupil = region;
        // Every cell change during a drag writes the config.
        persist();
    }

    private void persist() { RalteTixClientConfig.setEyes(enabled, sclera, pupil); }
    @Override public void onClose() {
        // Writes the same values persist does, then returns to the parent screen.
        RalteTixClientConfig.setEyes(enabled, sclera, pupil);
        minecraft.gui.setScreen(parent);
    }
}
