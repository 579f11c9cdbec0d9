package com.branevik.utils.pdf;

/**
 * A page: a known size and a canvas to draw on. Pages are created with a
 * standard page size or any explicit {@link Size} in points.
 */
public final class PdfPage {

    /**
     * A page size in points. One point is 1/72 of an inch, so A4 is
     * {@code 595.28 x 841.89}.
     */
    public static final class Size {
        /** Width in points. */
        public final float width;
        /** Height in points. */
        public final float height;

        /** A size of the given dimensions in points. */
        public Size(float width, float height) {
            if (!(width > 0) || !(height > 0))
                throw new IllegalArgumentException("page size must be above zero");
            this.width = width;
            this.height = height;
        }
    }

    /** ISO A4: 595.28 x 841.89 points. */
    public static final Size A4 = new Size(595.28f, 841.89f);

    /** US Letter: 612 x 792 points. */
    public static final Size LETTER = new Size(612f, 792f);

    final PdfDocument document;
    final float width;
    final float height;
    private final PdfCanvas canvas;

    PdfPage(PdfDocument document, float width, float height) {
        this.document = document;
        this.width = width;
        this.height = height;
        this.canvas = new PdfCanvas(this);
    }

    /** The page's drawing surface. */
    public PdfCanvas canvas() { return canvas; }

    /** Page width in points. */
    public float getWidth() { return width; }

    /** Page height in points. */
    public float getHeight() { return height; }
}
