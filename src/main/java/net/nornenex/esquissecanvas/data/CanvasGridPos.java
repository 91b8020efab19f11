/*
 * Integer cell coordinate of one canvas piece; offset returns a neighbouring cell.
 */
package net.nornenex.esquissecanvas.data;

public record CanvasGridPos(int x, int y) {
    public CanvasGridPos offset(int dx, int dy) {
        return new CanvasGridPos(x + dx, y + dy);
    }
}
