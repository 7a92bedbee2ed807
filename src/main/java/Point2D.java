/**
 * Plain mutable pair of float coordinates; the fields are package-private, with no copying or
 * validation.
 */
public final class Point2D {

    float x, y;

    public Point2D(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
