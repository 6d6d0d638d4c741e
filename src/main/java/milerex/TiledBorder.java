/*
 * Paints a component border from eight sub-images cut from one master image. They are kept in
 * clockwise order starting at the top edge: top edge, top-right corner, right edge, bottom-right
 * corner, bottom edge, bottom-left corner, left edge, top-left corner. The constructor cuts the
 * pieces and records their sizes; fillBackground turns a bounds rectangle into eight target areas
 * from those sizes, and paintBorder calls it with SrcOver blending.
 */
package milerex;

public final class TiledBorder extends InsetPainter implements javax.swing.border.Border {

    private final InsetPainter[] pieces;
    /**
     * pieceSizes[i] is the width and height of the source rectangle for piece i; the layout and
     * the insets are computed only from these.
     */
    private final java.awt.Dimension[] pieceSizes;

    /**
     * image_pieces needs at least eight rectangles inside the master image, and stretchable needs
     * at least four flags.
     */
    public TiledBorder(final java.awt.image.BufferedImage master_image, final java.awt.Rectangle[] image_pieces, final boolean[] stretchable) {
        this.pieceSizes = new java.awt.Dimension[8];
        final InsetPainter[] painters = new InsetPainter[8];
        for (int i = 0; i < painters.length; ++i) {
            final java.awt.Rectangle R = image_pieces[i];
            final java.awt.image.BufferedImage sub = master_image.getSubimage(R.x, R.y, R.width, R.height);
            final ImageBorder p = new ImageBorder(sub);
            // Even indices are the four edges; edge i reads its flag from stretchable[i / 2] and,
            // if it is true, is wrapped in a BorderPainter with its size. Corners always use the
            // plain image.
            if (i % 2 == 0) {
                if (stretchable[i / 2] == true) {
                    painters[i] = new BorderPainter(p, R.width, R.height);
                }
                else {
                    painters[i] = p;
                }
            }
            else {
                painters[i] = p;
            }
            this.pieceSizes[i] = new java.awt.Dimension(R.width, R.height);
        }
        this.pieces = painters.clone();
    }


    @Override
    public final void fillBackground(java.awt.Component component, java.awt.Graphics g, final java.awt.Rectangle bounds) {
        final int offX = bounds.x;
        final int offY = bounds.y;
        final int width = bounds.width;
        final int height = bounds.height;
        // Each area is computed from the neighbouring piece sizes. For bounds x=0 and width=100,
        // with a top-left corner 10 wide and a top-right corner 12 wide, the top edge covers x 10
        // to 88.
        final int left = offX + this.pieceSizes[7].width;
        final int right = offX + width - this.pieceSizes[1].width;
        final int center[] = { offX + this.pieceSizes[5].width, offX + width - this.pieceSizes[3].width };
        final int centerRight = offX + width - this.pieceSizes[2].width;
        final int bottom = offY + height - this.pieceSizes[5].height;
        final int top = offY + this.pieceSizes[7].height;
        final int centerVert[] = { offY + this.pieceSizes[1].height, offY + height - this.pieceSizes[3].height };
        final int bottomCenter = offY + height - this.pieceSizes[4].height;
        this.pieces[0].fillBackgroundArea(component, g, left, offY, right - left, this.pieceSizes[0].height);
        this.pieces[1].fillBackgroundArea(component, g, right, offY, this.pieceSizes[1].width, this.pieceSizes[1].height);
        this.pieces[2].fillBackgroundArea(component, g, centerRight, centerVert[0], this.pieceSizes[2].width, centerVert[1] - centerVert[0]);
        this.pieces[3].fillBackgroundArea(component, g, center[1], centerVert[1], offX + width - center[1], this.pieceSizes[3].height);
        this.pieces[4].fillBackgroundArea(component, g, center[0], bottomCenter, center[1] - center[0], this.pieceSizes[4].height);
        this.pieces[5].fillBackgroundArea(component, g, offX, bottom, this.pieceSizes[5].width, offY + height - bottom);
        this.pieces[6].fillBackgroundArea(component, g, offX, top, this.pieceSizes[6].width, bottom - top);
        this.pieces[7].fillBackgroundArea(component, g, offX, offY, this.pieceSizes[7].width, top - offY);
    }

    public final java.awt.Insets getBorderInsets(java.awt.Component component) {
        // Insets are in the order top, left, bottom, right, taken from the top edge's height, the
        // left edge's width, the bottom edge's height and the right edge's width.
        java.awt.Insets i = new java.awt.Insets(this.pieceSizes[0].height, this.pieceSizes[6].width, this.pieceSizes[4].height, this.pieceSizes[2].width);
        return i;
    }

    public final boolean isBorderOpaque() {
        // The pieces may be translucent and are blended over what lies behind them.
        return false;
    }

    public final void paintBorder(java.awt.Component component, java.awt.Graphics g, final int offX, final int offY, final int width, final int height) {
        java.awt.Graphics2D g2d = (java.awt.Graphics2D) g;
        java.awt.Composite oldComposite = g2d.getComposite();
        // The caller's composite is saved here and restored after painting, so later drawing on
        // the same Graphics is not left in SrcOver mode.
        g2d.setComposite(java.awt.AlphaComposite.SrcOver);
        java.awt.Rectangle bounds = new java.awt.Rectangle(offX, offY, width, height);
        this.fillBackground(component, g, bounds);
        g2d.setComposite(oldComposite);
    }
}
