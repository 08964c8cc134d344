package garlenix.garlenix.model;

/**
 * On-screen sizes, in screen pixels, of what the editor draws over the picture. Callers divide
 * them by the zoom scale to draw in image pixels.
 */
public class Sizes {

    /**
     * Length of one dash of the selection rectangle; its gaps are twice as long.
     */
    public static float dashLength = 10f;
    /**
     * Stroke width of an arrow's line.
     */
    public static float lineWidth = 4f;
    /**
     * Radius of the markers at an arrow's ends.
     */
    public static float endRadius = 8f;
}
