package app.ui.listeners;

/**
 * Marker interface without methods.
 */
public interface CameraListener {}
