package com.branevik.utils.pdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Content recorder handed out by {@link PdfPage}. Draw calls only record glyph runs,
 * shapes, image placements and links; nothing is written here.
 */
public final class PdfCanvas {

	/** One recorded content operation, kept in call order. */
	abstract static class Op {
	}

	/** A filled or stroked rectangle. lineWidth is only used when stroked. */
	static final class RectOp extends Op {
		final float x, y, w, h;
		final boolean fill;
		final float lineWidth;
		final int color;

		RectOp(float x, float y, float w, float h, boolean fill, float lineWidth, int color) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.fill = fill;
			this.lineWidth = lineWidth;
			this.color = color;
		}
	}

	static final class LineOp extends Op {
		final float x1, y1, x2, y2;
		final float lineWidth;
		final int color;

		LineOp(float x1, float y1, float x2, float y2, float lineWidth, int color) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.lineWidth = lineWidth;
			this.color = color;
		}
	}

	/** A filled or stroked path. lineWidth is only used when stroked. xs and ys run together. */
	static final class PathOp extends Op {
		final float[] xs, ys;
		final boolean fill;
		final float lineWidth;
		final int color;

		PathOp(float[] xs, float[] ys, boolean fill, float lineWidth, int color) {
			this.xs = xs;
			this.ys = ys;
			this.fill = fill;
			this.lineWidth = lineWidth;
			this.color = color;
		}
	}

	/** An image placed into the given box. */
	static final class ImageOp extends Op {
		final PdfImage image;
		final float x, y, w, h;

		ImageOp(PdfImage image, float x, float y, float w, float h) {
			this.image = image;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
	}

	/** A clickable area and the URL it opens. */
	static final class Link {
		final float x, y, w, h;
		final String url;

		Link(float x, float y, float w, float h, String url) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.url = url;
		}
	}

	/** One glyph run. glyphs and codePoints are parallel arrays. */
	static final class TextOp extends Op {
		final PdfStandardFont font;
		final float size;
		final int color;
		final float x, y, angle;
		final int[] glyphs;
		final int[] codePoints;

		TextOp(PdfStandardFont font, float size, int color, float x, float y, float angle, int[] glyphs, int[] codePoints) {
			this.font = font;
			this.size = size;
			this.color = color;
			this.x = x;
			this.y = y;
			this.angle = angle;
			this.glyphs = glyphs;
			this.codePoints = codePoints;
		}
	}

	private final PdfPage page;
	private PdfStandardFont font = PdfStandardFont.HELVETICA;
	private float size = 12f;
	private int color = 0x000000;

	final List<Op> ops = new ArrayList<Op>();
	final List<Link> links = new ArrayList<Link>();

	PdfCanvas(PdfPage page) {
		this.page = page;
	}

	/** Font for following drawText calls. */
	public void setFont(PdfStandardFont font, float size) {
		if (font == null) {
			throw new IllegalArgumentException("font is null");
		}
		if (!(size > 0)) {
			throw new IllegalArgumentException("font size must be above zero");
		}
		this.font = font;
		this.size = size;
	}

	/** Text colour for following drawText calls, 0xRRGGBB. Shapes keep their own colour. */
	public void setColor(int rgb) {
		this.color = rgb & 0xFFFFFF;
	}

	public PdfStandardFont getFont() {
		return font;
	}

	public float getFontSize() {
		return size;
	}

	/** Width the current font would give a run. */
	public float textWidth(String text) {
		return font.width(text, size);
	}

	/** Draws text starting at the given point. */
	public void drawText(float x, float y, String text) {
		drawText(x, y, text, 0f);
	}

	/** Draws text right-aligned so it ends at endX. */
	public void drawTextRight(float endX, float y, String text) {
		drawText(endX - textWidth(text), y, text, 0f);
	}

	/** Draws text centred on centerX. */
	public void drawTextCenter(float centerX, float y, String text) {
		drawText(centerX - textWidth(text) / 2f, y, text, 0f);
	}

	/** Draws text at the given angle; unsupported characters are recorded as missing and shown as '?'. */
	public void drawText(float x, float y, String text, float angle) {
		if (text == null || text.isEmpty()) {
			return;
		}
		int n = text.length(), kept = 0;
		int[] glyphs = new int[n], codePoints = new int[n];
		for (int i = 0; i < n; ) {
			int cp = text.codePointAt(i);
			i += Character.charCount(cp);
			int glyph = PdfStandardFont.glyphFor(cp);
			// -2: character is dropped, -1: font has no glyph for it
			if (glyph == -2) {
				continue;
			}
			if (glyph == -1) {
				page.document.missing.add(cp);
				glyph = PdfStandardFont.QUESTION;
				cp = '?';
			} else if (glyph == PdfStandardFont.SPACE) {
				cp = ' ';
			}
			glyphs[kept] = glyph;
			codePoints[kept] = cp;
			kept++;
		}
		if (kept == 0) {
			return;
		}
		ops.add(new TextOp(font, size, color, x, y, angle, Arrays.copyOf(glyphs, kept), Arrays.copyOf(codePoints, kept)));
	}

	/** Filled rectangle. */
	public void fillRect(float x, float y, float w, float h, int rgb) {
		ops.add(new RectOp(x, y, w, h, true, 0f, rgb & 0xFFFFFF));
	}

	/** Stroked rectangle. */
	public void strokeRect(float x, float y, float w, float h, float lineWidth, int rgb) {
		ops.add(new RectOp(x, y, w, h, false, lineWidth, rgb & 0xFFFFFF));
	}

	/** Straight line. */
	public void drawLine(float x1, float y1, float x2, float y2, float lineWidth, int rgb) {
		ops.add(new LineOp(x1, y1, x2, y2, lineWidth, rgb & 0xFFFFFF));
	}

	/** Filled polygon through the points. */
	public void fillPath(float[] xs, float[] ys, int rgb) {
		if (xs.length != ys.length || xs.length < 3) {
			throw new IllegalArgumentException("a polygon needs three or more corners");
		}
		ops.add(new PathOp(xs.clone(), ys.clone(), true, 0f, rgb & 0xFFFFFF));
	}

	/** Stroked polyline through the points. */
	public void strokePath(float[] xs, float[] ys, float lineWidth, int rgb) {
		if (xs.length != ys.length || xs.length < 2) {
			throw new IllegalArgumentException("a line needs two or more points");
		}
		ops.add(new PathOp(xs.clone(), ys.clone(), false, lineWidth, rgb & 0xFFFFFF));
	}

	/** Places the image into the box; the image must belong to this page's document. */
	public void drawImage(PdfImage image, float x, float y, float w, float h) {
		if (image == null) {
			throw new IllegalArgumentException("image is null");
		}
		if (!page.document.images.contains(image)) {
			throw new IllegalArgumentException("image belongs to another document");
		}
		ops.add(new ImageOp(image, x, y, w, h));
	}

	/** Makes the box a clickable web link. */
	public void addLink(float x, float y, float w, float h, String url) {
		if (url == null || url.isEmpty()) {
			throw new IllegalArgumentException("url is empty");
		}
		links.add(new Link(x, y, w, h, url));
	}
}
