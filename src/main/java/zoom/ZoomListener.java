/*
 * A callback for zoom and pan changes on a page view.
 */
package zoom;

/**
 * Told when the user zooms or pans a page view: the new zoom factor and the pan offset in pixels.
 */
public interface ZoomListener {
    void onZoomChanged(float zoom, float offsetX, float offsetY);
}
