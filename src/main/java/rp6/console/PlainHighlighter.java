/*
 * A default highlighter marked as a UI resource, with no behaviour of its own.
 */
package rp6.console;

import javax.swing.plaf.UIResource;
import javax.swing.text.DefaultHighlighter;

public final class PlainHighlighter
extends DefaultHighlighter
implements UIResource {

}
