/*
 * Tiles another painter across a rectangle: fillBackground narrows a Graphics copy to the given
 * bounds, then asks the delegate to fill one tile-sized rectangle after another, column by column
 * and top to bottom.
 */
package milerex;

// Creates a repeated image based on another painter

public final class BorderPainter extends InsetPainter {
    private InsetPainter delegate;
    private int tileWidth;
    private int tileHeight;

    public BorderPainter(InsetPainter delegate, int tileWidth, int tileHeight) {
        this.delegate = delegate;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public BorderPainter() {
        this.delegate = null;
        this.tileWidth = -1;
        this.tileHeight = -1;
    }

    public final void paint(java.awt.Container c, java.awt.Graphics g) { paintContainer(c, g); }

    @Override
    public final void fillBackground(java.awt.Component component, java.awt.Graphics g, java.awt.Rectangle bounds) {
        final int offsetX = bounds.x;
        final int offsetY = bounds.y;
        final int width = bounds.width;
        final int height = bounds.height;
        java.awt.Graphics clipped = null;
        final int tileW = this.tileWidth;
        final int tileH = this.tileHeight;
        // A painter built with the no-argument constructor has no delegate and paints nothing.
        if (this.delegate == null) {
            return;
        }
        // The copy's origin is the corner of the bounds and its clip is the bounds, so tiles start
        // at 0,0 and any tile running past the edge is cut off.
        clipped = g.create(offsetX, offsetY, width, height);
        final java.awt.Rectangle pieceBounds = new java.awt.Rectangle(tileW, tileH);
        pieceBounds.x = 0;
        // With width 50 and tileW 20, tiles start at x 0, 20 and 40; only 10 px of the last one
        // show.
        while (pieceBounds.x < width) {
            pieceBounds.y = 0;
            while (pieceBounds.y < height) {
                this.delegate.fillBackground(component, clipped, pieceBounds);
                pieceBounds.y += tileH;
            }
            pieceBounds.x += tileW;
        }
        clipped.dispose();
    }
}
