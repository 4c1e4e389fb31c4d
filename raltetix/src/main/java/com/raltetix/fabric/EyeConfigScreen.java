/*
 * Lets the player mark two rectangles, sclera and pupil, on an 8x8 grid drawn over their skin's
 * face, and saves them with the on/off flag in RalteTixClientConfig. A left click inside the grid
 * fixes an anchor cell, dragging stretches the selected rectangle from that anchor, and releasing
 * ends the drag. Each toggle or region change is persisted at once, and closing writes the values
 * again before returning to the parent screen. Layout switches to a stacked compact form on narrow
 * windows, and every position helper recomputes from the current width and height.
 */
package com.raltetix.fabric;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class EyeConfigScreen extends Screen {
	private enum Selection { SCLERA, PUPIL }

	private final Screen parent;
	/**
	 * These fields are a snapshot of the config taken when the screen is built; later edits reach
	 * the config only through persist or onClose.
	 */
	private boolean enabled = RalteTixClientConfig.eyesEnabled();
	private RalteTixClientConfig.EyeRegion sclera = RalteTixClientConfig.sclera();
	private RalteTixClientConfig.EyeRegion pupil = RalteTixClientConfig.pupil();
	private Selection selection = Selection.SCLERA;
	/**
	 * Anchor cell of the current drag, or -1 when no drag started inside the grid; mouseDragged
	 * checks dragX to ignore drags that began elsewhere.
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
		addRenderableWidget(Button.builder(enabledText(), button -> {
			enabled = !enabled;
			button.setMessage(enabledText());
			persist();
		}).bounds(panelX, panelY, 150, 20).build());
		addRenderableWidget(Button.builder(selectionText(), button -> {
			// Switching the selection changes no region, so nothing is persisted here.
			selection = selection == Selection.SCLERA ? Selection.PUPIL : Selection.SCLERA;
			button.setMessage(selectionText());
		}).bounds(panelX, panelY + 28, 150, 20).build());
		// Placed 108 below the panel top but capped at height - 26 so it stays on short windows.
		addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
			.bounds(panelX, Math.min(height - 26, panelY + 108), 150, 20)
			.build());
	}

	private Component enabledText() { return Component.translatable(enabled ? "config.vivid_move.eyes.on" : "config.vivid_move.eyes.off"); }
	private Component selectionText() { return Component.translatable(selection == Selection.SCLERA ? "config.vivid_move.eyes.select_sclera" : "config.vivid_move.eyes.select_pupil"); }

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		graphics.fill(0, 0, width, height, 0xFF101014);
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		graphics.centeredText(font, title, width / 2, 18, 0xFFFFFFFF);
		int faceSize = faceSize();
		// faceSize is always a multiple of 8, so eight cells fill the face exactly; for example
		// 256 gives 32-pixel cells.
		int cell = faceSize / 8;
		int faceX = faceX();
		int faceY = faceY();
		if (minecraft.player != null) {
			Identifier skin = minecraft.player.getSkin().body().texturePath();
			// A non-null result is read as 64 colors in row order, one per grid cell; on null the
			// code falls back to drawing the texture area from 8/64 to 16/64 directly.
			int[] pixels = SkinPixelSampler.face(skin);
			if (pixels != null) {
				for (int py = 0; py < 8; py++) {
					for (int px = 0; px < 8; px++) {
						graphics.fill(
							faceX + px * cell, faceY + py * cell,
							faceX + (px + 1) * cell, faceY + (py + 1) * cell,
							pixels[py * 8 + px]);
					}
				}
			} else {
				graphics.blit(skin, faceX, faceY, faceSize, faceSize, 8.0F / 64.0F, 8.0F / 64.0F, 16.0F / 64.0F, 16.0F / 64.0F);
			}
		} else {
			graphics.fill(faceX, faceY, faceX + faceSize, faceY + faceSize, 0xFF303030);
		}
		// Nine lines per axis draw both outer borders and the seven inner dividers.
		for (int i = 0; i <= 8; i++) {
			graphics.fill(faceX + i * cell, faceY, faceX + i * cell + 1, faceY + faceSize, 0x88FFFFFF);
			graphics.fill(faceX, faceY + i * cell, faceX + faceSize, faceY + i * cell + 1, 0x88FFFFFF);
		}
		outline(graphics, faceX, faceY, cell, sclera, 0xFF55FFFF);
		outline(graphics, faceX, faceY, cell, pupil, 0xFFFF55FF);
		int textX = panelX();
		int textY = panelY() + 62;
		graphics.textWithWordWrap(font, Component.translatable("config.vivid_move.eyes.sclera_hint"), textX, textY, 150, 0xFF55FFFF);
		graphics.textWithWordWrap(font, Component.translatable("config.vivid_move.eyes.pupil_hint"), textX, textY + 18, 150, 0xFFFF55FF);
		graphics.textWithWordWrap(font, Component.translatable("config.vivid_move.eyes.drag_hint"), textX, textY + 38, 150, 0xFFB0B0B0);
	}

	/**
	 * Turns a cell rectangle into pixels and draws 3-pixel bars inside its edges; for example x=2,
	 * width=2 with 32-pixel cells spans faceX+64 to faceX+128.
	 */
	private static void outline(GuiGraphicsExtractor graphics, int faceX, int faceY, int cell, RalteTixClientConfig.EyeRegion region, int color) {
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
		int[] cell = cellAt(event.x(), event.y());
		// Clicks that are not left-button or that miss the grid go to super, so the buttons still
		// work.
		if (event.button() == 0 && cell != null) {
			dragX = cell[0];
			dragY = cell[1];
			// A click alone selects a single cell.
			setRegion(dragX, dragY, dragX, dragY);
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		int[] cell = cellAt(event.x(), event.y());
		// Leaving the grid mid-drag keeps the last region instead of clearing it.
		if (event.button() == 0 && dragX >= 0 && cell != null) {
			setRegion(dragX, dragY, cell[0], cell[1]);
			return true;
		}
		return super.mouseDragged(event, dx, dy);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		// Any button release ends the drag.
		dragX = dragY = -1;
		return super.mouseReleased(event);
	}

	private int[] cellAt(double mouseX, double mouseY) {
		int x = faceX();
		int y = faceY();
		int size = faceSize();
		int cell = size / 8;
		// Half-open bounds keep the index in 0..7; for example size 64 and an offset of 20 gives
		// cell 2.
		if (mouseX < x || mouseY < y || mouseX >= x + size || mouseY >= y + size) {
			return null;
		}
		return new int[] { (int) (mouseX - x) / cell, (int) (mouseY - y) / cell };
	}

	/**
	 * Below 590 pixels wide, the panel stacks under the face instead of beside it.
	 */
	private boolean compact() { return width < 590; }

	private int faceSize() {
		int available = compact()
			? Math.min(width - 24, height - 202)
			: Math.min(width - 220, height - 58);
		// The space is capped at 256, rounded down to a multiple of 8 and raised to at least 64;
		// compact 400x300 gives min(376, 98) = 98, then 96.
		return Math.max(64, Math.min(256, available) / 8 * 8);
	}

	/**
	 * In the wide layout the face sits 80 left of center to make room for the panel, but never
	 * closer than 12 to the edge.
	 */
	private int faceX() { return compact() ? (width - faceSize()) / 2 : Math.max(12, width / 2 - faceSize() / 2 - 80); }
	private int faceY() { return compact() ? 32 : Math.max(30, (height - faceSize()) / 2); }
	private int panelX() { return compact() ? (width - 150) / 2 : faceX() + faceSize() + 18; }
	private int panelY() { return compact() ? faceY() + faceSize() + 8 : Math.max(32, height / 2 - 78); }

	/**
	 * Normalizes any two corners to a top-left origin with inclusive size; anchor (5,3) and cursor
	 * (2,4) give x=2, y=3, width 4, height 2.
	 */
	private void setRegion(int ax, int ay, int bx, int by) {
		var region = new RalteTixClientConfig.EyeRegion(
			Math.min(ax, bx),
			Math.min(ay, by),
			Math.abs(ax - bx) + 1,
			Math.abs(ay - by) + 1);
		if (selection == Selection.SCLERA) sclera = region; else pupil = region;
		persist();
	}

	/**
	 * Writes all three values together on every change.
	 */
	private void persist() { RalteTixClientConfig.setEyes(enabled, sclera, pupil); }

	@Override
	public void onClose() {
		// Saves once more so the config matches the screen even when it is closed without any
		// edit.
		RalteTixClientConfig.setEyes(enabled, sclera, pupil);
		minecraft.gui.setScreen(parent);
	}
}
